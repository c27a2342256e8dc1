import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A laid-out box of rich text: RichTextFlow places it (x, y), sizes it (width, height) and paints
 * it. The caret is drawn inside the box that setCaret was called on.
 */
public abstract class LayoutBox {

    /** the item that made this box */
    public Component item;
    public Hashtable attributes;
    public int x, y, width, height;

    private int marginH = 0;
    private int marginV = 0;
    /** caret offset inside the box in caret units, -1 when the caret is elsewhere */
    private int caret = -1;

    public LayoutBox(Component parent) {
        this.item = parent;
        this.attributes = parent.getAttributes();
    }

    public Hashtable getAttributes() {
        return attributes;
    }

    /** The box position includes the margins; x and y are where the content is drawn. */
    public void setX(int value) {
        // setMargins must come before setX and setY. x keeps the margin in force when it was set,
        // but getX subtracts the current one.
        x = value + marginH;
    }

    public int getX() {
        return x - marginH;
    }

    public void setY(int value) {
        y = value + marginV;
    }

    public int getY() {
        return y - marginV;
    }

    public int getWidth() {
        // With width 50 and marginH 4 this gives 58: the content plus a margin on each side.
        return width + 2 * marginH;
    }

    public int getHeight() {
        return height + 2 * marginV;
    }

    public void setMargins(int horizontal, int vertical) {
        marginH = horizontal;
        marginV = vertical;
    }

    /** The number of caret positions in the box. */
    public abstract int getLength();

    /** The x offset of the caret standing before unit n. */
    public int getColumnX(int n) {
        return 0;
    }

    /** Puts the caret at the given offset inside this box. */
    public void setCaret(int offset) {
        caret = offset;
    }

    /** Whether the item of this box has the focus. */
    public boolean isFocused() {
        return false;
    }

    /** Whether the box animates, so the layout has to be repainted. */
    public boolean isActive() {
        return false;
    }

    /** Draws the caret; subclasses paint their content and call this. */
    public void paint(Graphics g) {
        if (caret >= 0) {
            // getColumnX returns 0 unless a subclass overrides it, so the caret is then always
            // drawn at the left edge of the content.
            int cx = x + getColumnX(caret);
            g.drawLine(cx, y, cx, y + height - 1);
        }
    }

    public void release() {
        // After release, getAttributes returns null and item no longer refers to the component.
        attributes = null;
        item = null;
    }
}
