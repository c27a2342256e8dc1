/**
 * The scene a text field is on: it gives the width the field's percentage refers to and submits
 * the form when an auto-next field is full.
 */
public interface InputForm {

    int getPreferredWidth();

    /**
     * Called to submit the form once an auto-next field is full.
     */
    void startLoading();
}
