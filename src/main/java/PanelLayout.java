/**
 * Arranges up to four side panels around the body panel, items: layout cuts the left and right
 * panels from the width and the top and bottom panels from the height, and gives what remains to
 * items. Keys go first to the focused panel; when that panel does not use a directional key,
 * pressed moves focus to the first usable panel in that direction. After a layout, a top panel
 * takes the focus. flushIfPending adds the animation of every present panel to that of the form.
 */
public class PanelLayout extends ItemForm {
    private FormItem leftItem;
    private FormItem rightItem;
    private FormItem topItem;
    private FormItem bottomItem;
    private int savedWidth;
    private int savedHeight;
    private int savedY;
    private int savedX;
    private boolean rightFlag;
    private boolean leftFlag;
    private FormItem focused;

    public PanelLayout(String title, Style style) {
        super(title, style);
        // Keys go to the body until layout moves the focus to a top panel.
        this.focused = this.items;
    }

    public void layout(int x, int y, int w,
            int h) {
        super.layout(x, y, w, h);

        int left = this.contentX;
        int top = this.contentY;
        int width = this.contentWidth;
        int height = this.contentHeight;
        // savedHeight holds the full content width and savedWidth the full content height; the
        // right and top panels are sized from savedHeight, that is, from the width before the left
        // panel took its share.
        this.savedHeight = width;
        this.savedWidth = height;
        this.savedX = this.contentX;
        this.savedY = this.contentY;
        int size;
        if (this.leftItem != null) {
            // The flag is set when bit 0x2000 of the panel's style layout is on, in which case the
            // panel is given its own style as its form.
            this.leftFlag = ((this.leftItem.style.layout & 0x2000) == 8192);

            if (this.leftFlag) {
                this.leftItem.setForm(this.leftItem.style);
            }

            // The left panel is laid out with half the content width as both arguments, and the
            // size it returns moves the body's left edge and narrows the body.
            size = this.leftItem.layoutWidth(width / 2, width / 2);

            left += size;
            width -= size;
        }

        if (this.rightItem != null) {
            this.rightFlag = ((this.rightItem.style.layout & 0x2000) == 8192);

            if (this.rightFlag) {
                this.rightItem.setForm(this.rightItem.style);
            }

            size = this.rightItem.layoutWidth(this.savedHeight / 2, this.savedHeight / 2);

            width -= size;
        }

        if (this.topItem != null) {
            size = this.topItem.layoutHeight(this.savedHeight, this.savedHeight);

            top += size;
            height -= size;
        }

        if (this.bottomItem != null) {
            size = this.bottomItem.layoutHeight(width, width);
            // A bottom panel taller than the remaining height is cut to fit and leaves the body no
            // height: with 100 pixels, a 30-pixel top panel and a 90-pixel bottom panel, the
            // bottom panel gets 70 and the body 0.
            if (size > height) {
                this.bottomItem.setHeight(height);
                height = 0;
            } else {
                height -= size;
            }
        }

        this.items.requestLayout();
        this.items.layoutWidth(width, width);
        this.contentX = left;
        this.contentY = top;
        this.contentWidth = width;
        this.contentHeight = height;
        this.items.setHeight(height);

        // Each layout moves focus to the top panel when there is one.
        if (this.topItem != null)
            this.focused = this.topItem;
    }

    public boolean pressed(int keyCode, int gameAction) {
        boolean handled = this.focused.handleKeyEvent(keyCode,
                gameAction);

        if (!handled) {
            FormItem target = null;
            FormItem[] candidates = null;
            // Panels to try, in order, for the direction of the key
            switch (gameAction) {
                // In MIDP, game actions 1, 6, 2 and 5 are UP, DOWN, LEFT and RIGHT; each case
                // lists the panels to try in order, and any other action tries none.
                case 1:
                    candidates = new FormItem[] {
                            this.topItem, this.leftItem, this.rightItem
                    };

                    break;
                case 6:
                    candidates = new FormItem[] {
                            this.bottomItem, this.leftItem, this.rightItem
                    };

                    break;
                case 2:
                    candidates = new FormItem[] {
                            this.leftItem, this.topItem, this.bottomItem
                    };

                    break;
                case 5:
                    candidates = new FormItem[] {
                            this.rightItem, this.topItem, this.bottomItem
                    };

                    break;
            }

            for (int i = 0; (candidates != null) && (i < candidates.length); i++) {
                FormItem candidate = candidates[i];

                // A candidate is skipped when it is null, or when it is empty and its mode is
                // PLAIN.
                if ((candidate != null)
                        && ((candidate.size() != 0) || (candidate.mode != Item.PLAIN))) {
                    target = candidate;

                    break;
                }
            }

            // A key that points at the panel that already has focus is left unhandled.
            if ((target != null) && (target != this.focused)) {
                setFocus(target);
                handled = true;
            }

            return handled;
        }

        return handled;
    }

    public Item getCurrent() {
        if (this.focused != null) {
            return this.focused.focusedItem;
        }

        return null;
    }

    private void setFocus(FormItem panel) {
        // Focus must not be null here; setFocus is reached only from pressed, which has already
        // used focused.
        this.focused.onAttach(this.focused.style);

        // The previous panel is re-attached with its own style, and the new one is traversed with
        // the focused style and an amount of 0.
        panel.traverse(StyleRegistry.focused, 0);

        this.focused = panel;

        if (this.focusListener != null)
            this.focusListener.focusChanged(this);
    }

    public boolean flushIfPending() {
        boolean flushed = super.flushIfPending();
        // The |= operator does not short-circuit, so every present panel animates on each call
        // even after an earlier one has reported a change.
        flushed |= ((this.leftItem != null) && (this.leftItem.animate()));
        flushed |= ((this.rightItem != null) && (this.rightItem.animate()));
        flushed |= ((this.topItem != null) && (this.topItem.animate()));
        flushed |= ((this.bottomItem != null) && (this.bottomItem.animate()));

        return flushed;
    }
}
