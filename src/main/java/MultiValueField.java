/*
 * A container item that shows the items of its ItemEntry children and can hide or show the
 * collapsable ones. setExclusiveState rebuilds the displayed items from children, leaving out
 * collapsable entries while enabled is true and keeping focus on the same item. A key press, other
 * than a soft key or a direction that did not come from its number key, expands an open enabled
 * field, and collapses a disabled one only when armed is set. onAttach collapses again when
 * autoReset is set, and traverse expands when pending is set. handleCommand sends commands on a
 * selected child to the host scene, either as one of the child's own ContentCommands, as its
 * action command, or as a URL loaded through the host's owner.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Item built from ItemEntry children. If any child is collapsable, the field is exclusive: while
 * enabled is true, collapsable children are left out of the displayed items.
 */
public class MultiValueField extends FormItem implements CommandHandler, Focusable, LabeledItem {

    /**
     * The full list in its original order; setExclusiveState rebuilds the displayed items from it,
     * so the displayed items are a subset of it in the same order.
     */
    public Vector children;
    private boolean enabled;
    private boolean open;
    private boolean pending;
    private boolean armed;
    private boolean autoReset;
    /**
     * Set only in the constructor, when any child is collapsable; without it setExclusiveState
     * does nothing.
     */
    private boolean exclusive;
    private Scene host;

    public MultiValueField(boolean rendersImage, Vector children, Scene host, Style style) {
        super(rendersImage, style);
        this.enabled = true;
        this.open = true;
        this.pending = false;
        this.armed = false;
        this.autoReset = true;
        this.exclusive = false;
        // Key mode stays 0 unless a collapsable child switches it to 3 below.
        this.setMode(0);
        this.children = children;
        this.setHost(host);
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                ItemEntry child = (ItemEntry) children.elementAt(i);
                // One collapsable child is enough to switch the mode and set exclusive.
                if (child.collapsable) {
                    this.setMode(3);
                    this.exclusive = true;
                }
            }
        }
    }

    public void release() {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                ItemEntry child = (ItemEntry) children.elementAt(i);
                // Each child's item is released before the vector is emptied; isComplete and
                // reattachChildren then treat the field as having no children.
                child.item.release();
            }
            children.removeAllElements();
            children = null;
            host = null;
        }
    }

    public void reattachChildren() {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                ItemEntry child = (ItemEntry) children.elementAt(i);
                resetChild(child.item);
            }
        }
    }

    public void resetChild(Item child) {
        if (child instanceof RichTextItem)
            ((RichTextItem) child).leaveScreen();
    }

    public boolean isComplete() {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                ItemEntry child = (ItemEntry) children.elementAt(i);
                // The field is complete only when every child item is complete; with no children
                // it counts as complete.
                if (!child.item.isComplete())
                    return false;
            }
        }
        return true;
    }

    /**
     * Needs children to be set. The selected item is matched by identity, and a matching command
     * in the entry wins over the entry's default action.
     */
    public void handleCommand(Command command, Item selected) {
        if (selected == null)
            return;
        for (int i = 0; i < children.size(); i++) {
            ItemEntry child = (ItemEntry) children.elementAt(i);
            if (child.item == selected) {
                if (child.commands != null) {
                    for (int j = 0; j < child.commands.size(); j++) {
                        ContentCommand c = (ContentCommand) child.commands.elementAt(j);
                        if (c == command) {
                            this.getHost().commandAction(c, null);
                            return;
                        }
                    }
                }
                // A String action is passed to loadUrl. Once the matching entry is found the
                // method returns, whether or not anything was sent.
                if (child.action instanceof ContentCommand)
                    this.getHost().commandAction((ContentCommand) child.action, null);
                else if (child.action instanceof String)
                    this.getHost().owner.loadUrl((String) child.action);
                return;
            }
        }
    }

    public String getTitle() {
        return getFormData();
    }

    public String getSubtitle() {
        return "";
    }

    public String getDetail() {
        return "";
    }

    public void setForm(Style style) {
        super.setForm(style);
    }

    public Hashtable toHashtable() {
        // Built from the displayed items, not from children: the subtitle is the key and a
        // one-element array holding the detail is the value. Example: an item with subtitle "city"
        // and detail "Oslo" adds "city" mapped to {"Oslo"}.
        Hashtable payload = new Hashtable();
        for (int i = 0; i < this.size(); i++) {
            if (this.getItem(i) instanceof LabeledItem) {
                LabeledItem item = (LabeledItem) this.getItem(i);
                String name = item.getSubtitle();
                String[] value = {item.getDetail()};
                // Items with a null subtitle are skipped; a later item with the same subtitle
                // replaces an earlier one.
                if (name != null) {
                    payload.put(name, value);
                }
            }
        }
        return payload;
    }

    public Vector getChildren() {
        return children;
    }

    /**
     * The displayed item identical to result is replaced in place by the entry's item after
     * mixScene prepares it, and nested fields are searched recursively, each one requesting its
     * own layout.
     */
    public void notifyChild(MixScene mixScene, ItemEntry entry, Item result) {
        for (int i = 0; i < this.size(); i++) {
            if (this.getItem(i) == result) {
                mixScene.prepareItem(entry);
                setItem(i, entry.item);
            } else if (this.getItem(i) instanceof MultiValueField) {
                ((MultiValueField) getItem(i)).notifyChild(mixScene, entry, result);
            }
        }
        this.requestLayout();
    }

    public Style traverse(Style style, int elementHeight) {
        // The field expands on traversal only while pending is set.
        if (pending) {
            disableExclusive();
        }
        return super.traverse(style, elementHeight);
    }

    public void onAttach(Style style) {
        super.onAttach(style);
        // autoReset starts out true, so attaching tries to collapse the field again; this does
        // nothing if it is already collapsed.
        if (autoReset)
            enableExclusive();
    }

    public void updateSize(int contentWidth, int contentHeight) {
        super.updateSize(contentWidth, contentHeight);
    }

    public boolean handleKeyEvent(int keyCode, int gameAction) {
        boolean done = super.handleKeyEvent(keyCode, gameAction);
        // directions only count when given by their number key; soft keys are ignored
        if ((gameAction != 6 || keyCode == '8') && (gameAction != 1 || keyCode == '2')
                && (gameAction != 2 || keyCode == '4') && (gameAction != 5 || keyCode == '6')
                && keyCode != -6 && keyCode != -7) {
            if (enabled && open) {
                disableExclusive();
            } else if (!enabled && armed) {
                enableExclusive();
            }
        }
        return done;
    }

    private void enableExclusive() {
        setExclusiveState(true);
    }

    public void disableExclusive() {
        setExclusiveState(false);
    }

    /**
     * Does nothing unless the field is exclusive and the state actually changes. Items are rebuilt
     * from children, and focus returns to the previously focused screen if it is still shown. The
     * index counts only added items: with [A collapsable, B], enabling puts B at index 0.
     */
    private void setExclusiveState(boolean newState) {
        if (exclusive && newState != enabled) {
            if (this.children != null) {
                // The focused item is remembered before clear() so that its position can be found
                // again in the rebuilt list.
                Item keep = this.focusedItem;
                int focus = -1;
                int activeIndex = 0;
                clear();
                // enabled changes only when children exist, after the old items are cleared and
                // before the new ones are added.
                this.enabled = newState;
                for (int i = 0; i < this.children.size(); i++) {
                    ItemEntry child = (ItemEntry) children.elementAt(i);
                    if (newState && child.collapsable)
                        continue;
                    add(child.item);
                    if (child.item == keep)
                        focus = activeIndex;
                    activeIndex++;
                }
                // If the focused item was a collapsable child that is now hidden, setFocusIndex is
                // not called.
                if (focus != -1)
                    setFocusIndex(focus);
                requestLayout();
            }
        }
    }

    /**
     * Offers the live filter to the children that take it; true when one of them matched.
     */
    public boolean accept(TextMatcher matcher) {
        for (int i = 0; i < this.size(); i++) {
            // Only Focusable items are asked, and the search stops at the first one that matches.
            if (this.getItem(i) instanceof Focusable && ((Focusable) this.getItem(i)).accept(matcher))
                return true;
        }
        return false;
    }

    public void setHost(Scene host) {
        this.host = host;
    }

    public Scene getHost() {
        return this.host;
    }
}
