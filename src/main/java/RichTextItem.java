import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Item that lays out a list of inline elements and forwards selection and navigation to them.
 */
public class RichTextItem extends BaseItem implements Updatable {

    public boolean dirty = true;
    public int lastWidth = -1;
    public RichTextFlow items;
    
    public RichTextItem(String type, Vector items, GameConfig layout) {
        super(type, layout);
        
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
        
        // Widths of zero or below are laid out as 1.
        if (width <= 0) {
            width = 1;
        }
        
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
        return 1024;
    }

    public void paint(Graphics g, int x, int y) {

        if (items != null) {
            items.paint(g);
        }
    }

    public void onKeyPressed(int keyCode) {

        if (items == null) {
            return;
        }

        try {
            // Game action 8 or key -5 triggers the command of the selected link.
            if (getGameAction(keyCode) == 8 || keyCode == -5) {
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

        // no action given: use action 6
        if (action == 0) {
            action = 6;
        }

        if (this.items == null) {
            return true;
        }

        Component oldBusy = null;
        // Finds the selected element by counting selectable ones only, as the selected index counts
        // only those.
        if (this.items.getSelectedIndex() >= 0) {
            int index = 0;
            for(int i = 0; i < items.items.size(); i++) {
                if(((Component) items.items.elementAt(i)).isSelectable()) {
                    if (index == this.items.getSelectedIndex()) {
                        oldBusy = (Component) items.items.elementAt(i);
                        break;
                    }
                    ++index;
                }
            }
        }

        // Navigation that was used marks the layout for a rebuild.
        boolean bUsed = items.handleNavigation(action, direction, totalWidth, min);

        if (bUsed) {
            dirty = true;
        }

        Component newBusy = null;
        if (this.items.getSelectedIndex() >= 0) {
            int index = 0;
            for(int i = 0; i < items.items.size(); i++) {
                if(((Component) items.items.elementAt(i)).isSelectable()) {
                    if (index == this.items.getSelectedIndex()) {
                        newBusy = (Component) items.items.elementAt(i);
                        break;
                    }
                    ++index;
                }
            }
        }

        if (bUsed && oldBusy != null) {
            if (null != oldBusy.getCommand()) {
            }
        }
        if (newBusy != null && newBusy.getCommand() != null) {
            if (newBusy != oldBusy) {
            }
        }
        return bUsed;
    }

    public void onEnter() {
        
        if (this.items != null) {
            Component oldBusy = null;
            if (this.items.getSelectedIndex() >= 0) {
                int index = 0;
                for(int i = 0; i < items.items.size(); i++) {
                    if(((Component) items.items.elementAt(i)).isSelectable()) {
                        if (index == items.getSelectedIndex()) {
                            oldBusy = (Component) items.items.elementAt(i);
                            break;
                        }
                        ++index;
                    }
                }
            }
            if (oldBusy != null) {
                if (null != oldBusy.getCommand()) {
                    items.clearSelection();
                }
            }
            dirty = true;
        }
    }


    public void update() {

        dirty = true;
        
        relayout();

        repaint();
    }

    public boolean update2() {
        if (items != null) {
            // Any active box marks the item dirty so it is laid out again.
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
            Component oldBusy = null;
            if (this.items.getSelectedIndex() >= 0) {
                int index = 0;
                for(int i = 0; i < items.items.size(); i++) {
                    if(((Component) items.items.elementAt(i)).isSelectable()) {
                        if (index == items.getSelectedIndex()) {
                            oldBusy = (Component) items.items.elementAt(i);
                            break;
                        }
                        ++index;
                    }
                }
            }
            if (oldBusy != null) {
                if (null != oldBusy.getCommand()) {
                }
            }
            // Items are reset before disposal, and the item holds no layout afterwards.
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
