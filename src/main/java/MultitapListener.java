/**
 * Receives what MultitapInputManager makes of the keys.
 */
public interface MultitapListener {

    /** FIRE in T9 (multi-line) mode. */
    void insertNewline();

    /** LEFT or clear: the action is Canvas.LEFT (delete the char before the caret). */
    void deleteChar(int action);

    /** RIGHT: moves the caret by the given amount. */
    void moveCaret(int amount);

    /** Commits a char. */
    void typeCharacter(char c);

    /** Shows the char a pending multitap key stands for. */
    void typeNewCharacter(char c);

    /** A key held down: types its digit. */
    void typeCharacterAt(char c, boolean replace);

    /**
     * Reports the typing state as a flag. MultitapInputManager decides when it changes.
     */
    void setTypingState(boolean typing);
}
