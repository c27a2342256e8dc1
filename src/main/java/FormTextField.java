/*
 * Wraps a text input as a named form field that produces a name=value request fragment and can
 * keep its last value in a shared preference store. The constructor applies the input mode, the
 * mode string for each position and any stored value. setValue saves the text again, switches the
 * input mode for the next caret position, and can start the form's submission once the text
 * reaches its maximum length. setForm sizes the field against the form, and checkChanged filters a
 * Focusable parent after input pauses.
 */
import javax.microedition.rms.RecordStoreException;

/**
 * <p>
 * Manages a text field input field.
 * </p>
 */

public class FormTextField extends TextInput 
    implements LabeledItem
{
    // Field parameters
    private String name;
    private int maxLength;
    /**
     * When the field is optional and empty, getTitle and getDetail return null, so nothing is
     * sent.
     */
    private boolean optional = false;
    private boolean keepInput = false;
    // Percentage of the form's preferred width
    private int maxPercent = -1;
    private boolean submitOnFull = false;
    private boolean storeValue = false;
    private boolean alwaysScroll = false;
    // Form and document
    private InputForm form;
    // Input mode per character position, given as digits
    private String restrictDigits = null;
    private boolean liveFilter;
    /**
     * Updated by pointer events while live filtering is on; checkChanged waits one second after it
     * before filtering.
     */
    private long lastInputTime = System.currentTimeMillis();
    private String lastText = "";
    private PrefStore store;
    /**
     * Entries in the shared "textfield" store are keyed by the field name, so fields with the same
     * name share one stored value.
     */
    private String storeKey = null;
    private String storedValue = null;
    private TextMatcher filter = null;

    /*
     * Create a new Text field.
     */
    public FormTextField(String title, String text, 
            int maxSize, int constraints, 
            String name, boolean optional, 
            boolean keepInput, int maxPercent, 
            boolean alwaysScroll, int inputMode, 
            String restrictDigits, boolean submitOnFull, 
            boolean storeValue, boolean liveFilter, 
            InputForm form,
            Style layout) {

        super(title, text, maxSize, constraints, layout);

        this.name = name;
        this.storeKey = name;
        this.maxLength = maxSize;
        this.optional = optional;
        this.keepInput = keepInput;
        this.maxPercent = maxPercent;
        this.alwaysScroll = alwaysScroll;
        
        // Constrain input to given mode
        if (inputMode != -1) {
            InputModes.setMode(this, inputMode);
        }

        // If constrained to digits, update mode
        if (restrictDigits != null) {
            // The first character sets the starting input mode; only digits 0 to 3 are applied,
            // and any other character leaves the mode unchanged.
            int m = Character
                .digit(restrictDigits.charAt(0), 10);
            if (m >= 0 && m < 4) {
                InputModes.setMode(this, m);
            }
        }

        this.form = form;
        this.submitOnFull = submitOnFull;
        this.storeValue = storeValue;
        this.restrictDigits = restrictDigits;
        this.liveFilter = liveFilter;
        
        if (storeValue) {
            try {
                store = new PrefStore("textfield");
            } catch (RecordStoreException rse) {
                store = null;
            }
            if (store != null) {
                try {
                    storedValue = store.readEntry(storeKey);
                }
                catch(RecordStoreException e) {
                }
                if (storedValue != null) {
                    // The superclass setter is used so that restoring neither writes the value
                    // back nor runs the caret-mode and submit-on-full steps of this class's
                    // setValue.
                    super.setValue(storedValue);
                }
            }
        }        
    }
    

    public String getTitle() {

        if (optional && getTextLength() == 0) {
            return null;
        }
        return name + "=" + 
            UrlEncoder.encode(getText());
    }

    public String getSubtitle() {

        return name;
    }

    /** The entered text, or null while the field is empty. */
    public String getValue() {
        return getTextLength() == 0 ? null : getText();
    }

    public String getDetail() {

        if (this.optional && this.getTextLength() == 0) {
            return null;
        }

        return this.getText();
    }

    /**
     * Overwrite setValue to restrict mode
     */
    public void setValue(String s) {
        super.setValue(s);

        // Store value if necessary
        if (this.storeValue && this.store != null) {
            try {
                // Every change is saved at once; a failed save is ignored and the field keeps the
                // new text.
                store.putAndSave(this.storeKey, s);
            } catch (RecordStoreException e) {
            }
        }

        // If constraint mode restricted to digits, update
        // to desired mode for the next character.
        if (this.restrictDigits != null) {
            // The digit at the caret position picks the mode for the next character: with "1133"
            // and the caret at 2, mode 3 is set.
            int x = getCaretPosition();
            if (x < this.restrictDigits.length()) {
                int m = Character.digit(this.restrictDigits
                    .charAt(x), 10);
                if (m >= 0 && m < 4) {
                    InputModes.setMode(this, m);
                }
            }
        }
        // Submission starts only when the length equals maxLength exactly, and only if a form was
        // given and submitOnFull is set.
        if (this.getTextLength() == this.maxLength && this.form != null && this.submitOnFull)
        {
            this.form.startLoading();
        }
    }

    public void setForm(Style layout) {
        super.setForm(layout);
        if (this.maxPercent != -1) {
            // Multiplying before dividing keeps integer precision: 50 percent of a 240-pixel form
            // gives 50*240*100/10000 = 120. The form must be set whenever maxPercent is not -1.
            this.fixedWidth = this.maxPercent * this.form.getPreferredWidth() * 100 / 10000;
            this.autoWidth = false;
        } else {
            this.autoWidth = true;
        }
        if (!this.keepInput) {
            // Clears the base class's retainText flag unless keepInput was requested.
            this.retainText = false;
        }
        if (this.alwaysScroll && this.editor != null) {
            // Adds one layout flag to the editor while keeping its existing flags.
            this.editor.setLayout(this.editor.getLayout() | 0x200);
        }
    }

    public boolean onPointerEvent(int event, int key) {
        boolean result = super.onPointerEvent(event, key);
        if (parent != null && parent instanceof Focusable) {
            // If its a filterable context update timer
            if (liveFilter) {
                lastInputTime = System.currentTimeMillis();
            }
        }
        
        return result;
    }
    
    public boolean checkChanged() {
        boolean result = false;
        
        if (this.liveFilter) {
            if (parent != null && parent instanceof Focusable) {
                String s = getText();
                // Example: if the last pointer input was at t=0, a check at t=1200 ms with changed
                // text runs the filter, while a check at t=800 ms does nothing yet.
                if (System.currentTimeMillis() - lastInputTime > 1000
                    && !s.equals(lastText))
                {
                    // Update
                    lastText = s;
                    Focusable target = (Focusable)parent;
                    // One TextMatcher is reused across updates.
                    if (null == filter) {
                        filter = new TextMatcher();
                    }
                    filter.pattern = s;
                    // The parent reports whether the matcher changed it; this is combined below
                    // with the superclass result.
                    result = target.accept(filter);
                }
            }
        }
        result |= super.checkChanged();
        return result;
    }
}
