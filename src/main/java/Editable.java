/**
 * An item of rich text whose characters can be edited at a caret offset.
 */
public interface Editable {

    void insertChar(char c, int offset);

    /** Deletes the char before offset. */
    void deleteChar(int offset);

    /** Keeps the text before offset and returns a new item holding the rest. */
    Editable split(int offset);
}
