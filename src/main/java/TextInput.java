import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text entry item typed with the phone keys through MultitapInputManager. Every change of the
 * text goes through setValue, so subclasses see each edit.
 */
public class TextInput extends Item implements MultitapListener {

    /** width in pixels when autoWidth is off */
    public int fixedWidth;
    public boolean autoWidth = true;
    /** whether the text is kept when the field is left (native input replaces it otherwise) */
    public boolean retainText = true;
    /** the item that carries the field's layout flags */
    public Item editor;

    public InputHandler inputHandler = new MultitapInputManager(this);

    private String text;
    private int caret;
    private int maxSize;
    private int constraints;
    /** the char before the caret is a multitap char that is not committed yet */
    private boolean pending = false;
    private boolean editing = false;

    public TextInput(String label, String text, int maxSize, int constraints, Style style) {
        super(label, 0, Item.INTERACTIVE, style);
        // A null text becomes "", so the length and substring calls below never see null.
        this.text = (text == null) ? "" : text;
        this.caret = this.text.length();
        this.maxSize = maxSize;
        this.constraints = constraints;
        this.editor = this;
    }

    public String getText() {
        return text;
    }

    public int getTextLength() {
        return text.length();
    }

    public int getCaretPosition() {
        return caret;
    }

    /** Sets the text; a value set from outside puts the caret at its end. */
    public void setValue(String s) {
        text = (s == null) ? "" : s;
        // A value set from outside moves the caret to the end; during edit the caret set by edit
        // is kept unless it runs past the text.
        if (!editing || caret > text.length()) {
            caret = text.length();
        }
        requestLayout();
    }

    private void edit(String s, int newCaret) {
        // The caret goes in before setValue, and the editing flag makes setValue keep it.
        editing = true;
        caret = newCaret;
        setValue(s);
        editing = false;
    }

    private void insert(char c) {
        // A maxSize of 0 or less means no limit; at the limit the char is dropped with no signal.
        if (maxSize > 0 && text.length() >= maxSize) {
            return;
        }
        edit(text.substring(0, caret) + c + text.substring(caret), caret + 1);
    }

    private void deleteBeforeCaret() {
        // At caret 0 there is nothing before the caret, and the text is left as it is.
        if (caret > 0) {
            edit(text.substring(0, caret - 1) + text.substring(caret), caret - 1);
        }
    }

    /** The key hook: keys go to the multitap input. */
    public boolean onPointerEvent(int keyCode, int gameAction) {
        return inputHandler.onKeyPressed(keyCode, gameAction);
    }

    public boolean handleKeyEvent(int keyCode, int gameAction) {
        // The multitap input gets each key first; the base item sees only keys it did not consume.
        return onPointerEvent(keyCode, gameAction) || super.handleKeyEvent(keyCode, gameAction);
    }

    public boolean onKeyRepeated(int keyCode, int gameAction) {
        return inputHandler.onKeyRepeated(keyCode, gameAction);
    }

    public boolean onKeyHeld(int keyCode, int gameAction) {
        return inputHandler.onKeyReleased(keyCode, gameAction);
    }

    /** The periodic hook; true when the item must be repainted. */
    public boolean checkChanged() {
        return false;
    }

    public boolean animate() {
        return checkChanged();
    }

    /** Focus: the multitap input starts and takes the keys. */
    public Style traverse(Style focusStyle, int direction) {
        // setFocus restarts the input only when it is stopped, while enable runs on every
        // traversal.
        if (!inputHandler.isActive()) {
            inputHandler.setFocus(false, 0);
        }
        inputHandler.enable();
        return super.traverse(focusStyle, direction);
    }

    public void onAttach(Style originalStyle) {
        // A pending char is dropped here, so the next key starts a new char and does not replace
        // one.
        inputHandler.disable();
        pending = false;
        super.onAttach(originalStyle);
    }

    public void close() {
        inputHandler.reset();
    }

    /** Shown again with the focus (after an alert): restarts the multitap input close stopped. */
    public void onShow() {
        if (focused && !inputHandler.isActive()) {
            inputHandler.setFocus(false, 0);
        }
    }

    public void insertNewline() {
        // FIRE only inserts with a multi-line field, which this one is not
    }

    public void deleteChar(int action) {
        pending = false;
        if (action == Canvas.LEFT) {
            deleteBeforeCaret();
        }
    }

    /** Puts the caret at position (ScreenHelper.moveTo). */
    public void moveTo(int position) {
        caret = position;
        repaint();
    }

    public void moveCaret(int amount) {
        pending = false;
        // The caret is clamped to 0..length; with "abc", caret 2 and amount +5 it lands on 3.
        caret = Math.max(0, Math.min(text.length(), caret + amount));
        repaint();
    }

    public void typeCharacter(char c) {
        typeCharacterAt(c, false);
    }

    /** Commits c; a pending char (or, with replace, the char before the caret) gives way to it. */
    public void typeCharacterAt(char c, boolean replace) {
        // Deleting first frees a slot, so a replacement still fits when the text is at maxSize;
        // with replace at caret 0 nothing is deleted.
        if (pending || replace) {
            deleteBeforeCaret();
        }
        pending = false;
        insert(c);
    }

    /** Shows c for a multitap key that is still pending, in place of the previous pending char. */
    public void typeNewCharacter(char c) {
        // Each press of the same key replaces the previous pending char, so cycling through a
        // key's letters leaves a single char.
        if (pending) {
            deleteBeforeCaret();
        }
        pending = true;
        insert(c);
    }

    public void setTypingState(boolean typing) {
        pending = typing;
        repaint();
    }

    public void updateSize(int firstLineWidth, int lineWidth) {
        Font f = (font != null) ? font : Font.getDefaultFont();
        // fixedWidth is capped at the line width.
        width = autoWidth ? lineWidth : Math.min(fixedWidth, lineWidth);
        // Always a single line, so the height is one font line.
        height = f.getHeight();
    }

    public void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        Font f = (font != null) ? font : Font.getDefaultFont();
        String shown = text;
        // a password field shows stars, except for a pending char
        if ((constraints & 0x10000) != 0) {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                // Only the pending char before the caret stays readable: "abc" with caret 3 and
                // pending shows "**c".
                b.append((pending && i == caret - 1) ? text.charAt(i) : '*');
            }
            shown = b.toString();
        }
        g.setFont(f);
        g.drawString(shown, x, y, Graphics.TOP | Graphics.LEFT);
        if (focused) {
            // The caret x is measured on the shown string, so in a password field it follows the
            // stars.
            int cx = x + f.substringWidth(shown, 0, caret);
            g.drawLine(cx, y, cx, y + f.getHeight() - 1);
        }
    }
}
