import java.util.Hashtable;

public class InlineStyle extends Component {

    /**
     * Create the inline style component.  Adding this gives the css style to render text inline.
     */
    public InlineStyle() {
        // Each instance builds its own table holding only display=inline.
        attributes = new Hashtable();
        attributes.put("display", "inline");
    } // InlineStyle

    /**
     * Create a copy of the object.
     * @return a copy.
     */
    public Component copy() {
        // A new instance already carries display=inline, so nothing is taken from this one.
        return new InlineStyle();
    } // copy

    /**
     * Lay out this component as an inline box.
     * @param chars not used
     * @param index not used
     * @param layout layout handler
     * @return true if handled
     */
    public boolean handle(int chars, int index, RichTextFlow layout) {
        // The box takes one caret position and reports column 0 for any offset. It is never
        // focused or active.
        layout.layoutBox(new LayoutBox(this) {

            public boolean isFocused() {
                return false;
            } // isFocused

            public int getColumnX(int chars2) {
                return 0;
            } // getColumnX

            public int getLength() {
                return 1;
            } // getLength

            public boolean isActive() {
                return false;
            } // isActive
        });
        return true;
    } // handle

    /**
     * Get the length in caret positions
     * @return the length: a break takes one
     */
    public int getLength() {
        return 1;
    } // getLength

    public String toString() {
        // The text form is a single newline, matching the one caret position from getLength.
        return "\n";
    } // toString
} // InlineStyle
