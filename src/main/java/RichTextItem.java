/*
 * Shows a RichTextFlow of components inside a form item and caches its layout. computeHeight lays
 * the flow out again only when the width changes or the dirty flag is set, and navigation,
 * updates, showing and resizing all set that flag. A FIRE key runs the selected link's command,
 * while handleInput passes navigation to the flow. The item listens to the flow, so update can
 * force a relayout and repaint. After releaseItems or leaveScreen the flow is disposed and set to
 * null, and every method then treats the item as empty.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class RichTextItem extends BaseItem implements Updatable {

    /**
     * Starts true so that the first computeHeight lays out the flow.
     */
    public boolean dirty = true;
    public int lastWidth = -1;
    public RichTextFlow items;
    
    public RichTextItem(String label, Vector items, Style style) {
        super(label, style);
        
        this.items = new RichTextFlow(items);
        this.items.addListener(this);
    }


    /**
     * Relayout happens only when the width changes or the item is marked dirty; otherwise the
     * height of the last layout is returned.
     */
    public int computeHeight(int width) {

        if (items == null) {
            return 0;
        }
        
        if (width <= 0) {
            // Zero or negative widths are clamped to 1, so relayout always gets a positive width.
            width = 1;
        }
        
        // Example: calls with 240, 240, then 320 lay out on the first and third calls and reuse
        // the cached height on the second.
        if (width != lastWidth) {
            dirty = true;
            lastWidth = width;
        }
        
        if (items != null && dirty) {
            items.relayout(width);
            dirty = false;

            return items.getContentHeight();        
        } else {
            
            return items.getContentHeight();
        }
    }
    
    public int computeWidth(int maxWidth) {
        // The requested maximum is ignored; the item always asks for 1024 pixels.
        return 1024;
    }

    public void paint(Graphics g, int x, int y) {

        if (items != null) {
            // The flow paints at its own positions; the x and y arguments are not used.
            items.paint(g);
        }
    }

    public void onKeyPressed(int keyCode) {

        if (items == null) {
            return;
        }

        try {
            // FIRE or key -5 triggers the command of the selected link.
            if (getGameAction(keyCode) == Canvas.FIRE || keyCode == -5) {
                // Only a selected component with a command triggers anything; the command goes to
                // the application together with the display's current screen.
                ContentCommand command = items.getSelectedCommand();

                if (command != null) {
                    M2Active.getInstance().commandAction(command, Display.getDisplay(M2Active.getInstance()).getCurrent());
                }
            }
            super.onKeyPressed(keyCode);
        } catch (Exception e) {
        }
    }

    public boolean handleInput(int action, int direction, int totalWidth, int[] min) {

        // no action given: use DOWN
        if (action == 0) {
            // A zero action is treated as a move down.
            action = Canvas.DOWN;
        }

        if (this.items == null) {
            // With no flow left, the input counts as consumed.
            return true;
        }

        Component oldSelected = null;
        // Finds the selected element by counting selectable ones only, as the selected index counts
        // only those.
        if (this.items.getSelectedIndex() >= 0) {
            int index = 0;
            for(int i = 0; i < items.items.size(); i++) {
                // The selected index counts selectable components only: in [text, link, text,
                // link], index 1 is the second link, at position 3.
                if(((Component) items.items.elementAt(i)).isSelectable()) {
                    if (index == this.items.getSelectedIndex()) {
                        oldSelected = (Component) items.items.elementAt(i);
                        break;
                    }
                    ++index;
                }
            }
        }

        boolean used = items.handleNavigation(action, direction, totalWidth, min);

        if (used) {
            // Any consumed navigation forces the next computeHeight to lay out again.
            dirty = true;
        }

        Component newSelected = null;
        if (this.items.getSelectedIndex() >= 0) {
            int index = 0;
            for(int i = 0; i < items.items.size(); i++) {
                if(((Component) items.items.elementAt(i)).isSelectable()) {
                    if (index == this.items.getSelectedIndex()) {
                        newSelected = (Component) items.items.elementAt(i);
                        break;
                    }
                    ++index;
                }
            }
        }

        if (used && oldSelected != null) {
            if (null != oldSelected.getCommand()) {
            }
        }
        if (newSelected != null && newSelected.getCommand() != null) {
            if (newSelected != oldSelected) {
            }
        }
        return used;
    }

    public void onEnter() {
        
        if (this.items != null) {
            Component oldSelected = null;
            if (this.items.getSelectedIndex() >= 0) {
                int index = 0;
                for(int i = 0; i < items.items.size(); i++) {
                    if(((Component) items.items.elementAt(i)).isSelectable()) {
                        if (index == items.getSelectedIndex()) {
                            oldSelected = (Component) items.items.elementAt(i);
                            break;
                        }
                        ++index;
                    }
                }
            }
            if (oldSelected != null) {
                if (null != oldSelected.getCommand()) {
                    // Entering the item drops a selection that sits on a component with a command.
                    items.clearSelection();
                }
            }
            dirty = true;
        }
    }


    public void update() {

        dirty = true;
        
        // Called by the flow as its listener; dirty is set before asking for relayout and repaint.
        relayout();

        repaint();
    }

    public boolean update2() {
        if (items != null) {
            // Returns true while any box in the flow reports itself active, and marks the layout
            // dirty in that case.
            boolean dirty = items.anyBoxActive();
            if (dirty) {
                this.dirty = true;
            }
            return dirty;
        }
        return false;
    }


    public void releaseItems() {

        if (items != null) {
            items.dispose();
            items = null;
        }
    }


    public void leaveScreen() {

        if (this.items != null) {
            Component oldSelected = null;
            if (this.items.getSelectedIndex() >= 0) {
                int index = 0;
                for(int i = 0; i < items.items.size(); i++) {
                    if(((Component) items.items.elementAt(i)).isSelectable()) {
                        if (index == items.getSelectedIndex()) {
                            oldSelected = (Component) items.items.elementAt(i);
                            break;
                        }
                        ++index;
                    }
                }
            }
            if (oldSelected != null) {
                if (null != oldSelected.getCommand()) {
                }
            }
            // Items are reset before the flow is disposed and cleared; afterwards computeHeight
            // returns 0 and paint draws nothing.
            items.resetItems();
        }
        if (items != null) {
            items.dispose();
            items = null;
        }
    }

    public void onShow() {
        dirty = true;
        super.onShow();
    }
    
    public void onSizeAdjusted(int width, int height) {
        dirty = true;
        super.onSizeAdjusted(width, height);
    }
}
