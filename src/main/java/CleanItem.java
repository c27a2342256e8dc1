/**
 * The rich text item of a clean tag: it takes no caret position and ends the line, so the content
 * after it starts on a line of its own.
 */
public class CleanItem extends Component {

    /**
     * Always reports the item as handled and enabled; remaining, areaWidth and flow are not read.
     */
    public boolean handle(int remaining, int areaWidth, RichTextFlow flow) {
        enabled = true;
        return true;
    }

    public Component copy() {
        return new CleanItem();
    }

    public int getLength() {
        return 0;
    }
}
