/**
 * Sets the input mode of a text field: 0 abc, 1 Abc, 2 ABC, 3 123 (MultitapInputManager's modes).
 */
public class InputModes {

    /**
     * The mode is handed on as given, with no range check here.
     */
    public static void setMode(TextInput field, int mode) {
        field.inputHandler.setMode(mode);
    }
}
