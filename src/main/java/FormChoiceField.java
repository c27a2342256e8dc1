/*
 * Wraps a choice group as a form field that turns its selection into request text and can keep
 * that selection in a record store between runs. The constructor sets the first selection and then
 * calls restoreSelection, so stored states override the selectFirst choice. getTitle builds the
 * name=value query fragment, and getDetail gives an index form of the same selection.
 * storeSelection writes every item's state back through saveSelection. The store is named after
 * the field name, and it is only used when the persistent flag is set.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public class FormChoiceField extends ChoiceGroupItem 
    implements LabeledItem 
{
    // Field parameters
    private String recordName;
    /**
     * When true, a multiple-choice field with nothing selected reports null instead of an empty
     * string from getTitle and getDetail.
     */
    private boolean allowEmpty = false;
    // Choice type
    private int mode;
    /**
     * Only when set do restoreSelection and saveSelection open the record store.
     */
    private boolean persistent = false;
    /**
     * State given to MULTIPLE items whose stored entry is missing or holds neither true nor false.
     */
    private boolean defaultChecked = false;
    /**
     * For EXCLUSIVE fields, makes handled keys other than FIRE select the focused item (see
     * handleKeyEvent).
     */
    private boolean submitOnSelect = false;
    // Label of the first item
    private String firstValue = null;

    /**
     * Create a new popup list.
     */
    public FormChoiceField(String title, 
            int type, String[] items,
            String name, boolean allowEmpty,
            boolean persistent, boolean defaultChecked, 
            boolean multiSelectable, boolean selectFirst, 
            boolean submitOnSelect,
            Style layout) {

        super(title, type, items, 
            (Image[])null, layout, multiSelectable);

        this.recordName = name;
        // The choice type is kept separately because getTitle, getDetail, storeSelection and
        // restoreSelection branch on it.
        this.mode = type;
        this.allowEmpty = allowEmpty;
        this.persistent = persistent;
        this.submitOnSelect = submitOnSelect;
        this.defaultChecked = defaultChecked;
        this.firstValue = (items != null &&
            items.length > 0) ? items[0] : null;
        
        // If selected check
        if (items != null && items.length > 0 && selectFirst && (type == Choice.EXCLUSIVE || type == Choice.POPUP || type == Choice.IMPLICIT)) {
            // This runs before restoreSelection, so a stored entry for item 0 still wins over
            // selectFirst.
            this.setItemSelected(0, true);
        } else if (!selectFirst && type == Choice.IMPLICIT) {

            // Be certain we don't cycle back to first item.
            this.wrapAround = false;
        }
        // Initialize from the record store
        this.restoreSelection();
    }

    /**
     * Restores states from the store by index; entries other than "true" or "false" use
     * defaultChecked, but only for Choice.MULTIPLE.
     */
    public void restoreSelection() {

        int count = this.size();

        // If storing persistent list do it...
        if (this.persistent) {
            // Each call opens the store named by the field name; if opening fails, the current
            // selection is left as it is.
            PrefStore store;
            try {
                store = new PrefStore(this.recordName);
            } catch (RecordStoreException e) {
                store = null;
            }

            if (store != null) {
                // Read stored
                for (int i = 0; i < count; i++) {
                    // Keys are the item positions as strings, "0", "1" and so on, matching what
                    // saveSelection writes.
                    String check = store.getEntry("" + i);
                    if (check != null && check.equals("true")) {
                        super.setItemSelected(i, true);
                    } else if (check != null && check.equals("false")) {
                        super.setItemSelected(i, false);
                    } else if (this.mode == Choice.MULTIPLE) {
                        // Single-choice types keep their current state when an entry is missing or
                        // holds another value.
                        super.setItemSelected(i, this.defaultChecked);
                    }
                }
            }
        }
    }

    /**
     * Saves each item's state, except for Choice.IMPLICIT.
     */
    public void storeSelection() {
        // Store current state
        if (this.mode != Choice.IMPLICIT) {
            // IMPLICIT lists are not stored; every other type writes one entry per item.
            for (int i = 0; i < size(); i++) {
                this.saveSelection(i, this.isSelected(i));
            }
        }
    }

    /**
     * Opens the store, sets one entry and saves all records, so storing n items opens and saves
     * the store n times. A failed save shows an error alert, while a failed open is silent.
     */
    private void saveSelection(int i, boolean value) {

        if (this.persistent) {
            PrefStore store;
            try {
                store = new PrefStore(recordName);
            } catch (RecordStoreException e) {
                store = null;
            }

            if (store != null) {
                String txt = value ? "true" : "false";
                store.putEntry("" + i, txt);
                try {
                    store.saveRecords();
                } catch (RecordStoreException rse) {
                    M2Active.getInstance().showAlert(
                        AlertType.ERROR, null,
                        "Unable to save data to recordstore", null, null);
                }
            }
        }
    }

    public String getTitle() {
        if (mode == Choice.EXCLUSIVE || mode == Choice.POPUP) {
            if (this.isSelected(getSelectedIndex())) {
                // Example: with name color and the third item "Red" selected, the result is
                // color=Red&color_id=3; the id is 1-based.
                return recordName + "=" + UrlEncoder.encode(getLabel(getSelectedIndex())) + "&" + recordName + "_id=" + Integer.toString(getSelectedIndex() + 1);
            } else {
                // An EXCLUSIVE or POPUP field whose current index is not selected sends nothing.
                return null;
            }
        } else if (mode == Choice.IMPLICIT) {
            // Implicit sends the label without URL encoding.
            return recordName + "=" + getLabel(getSelectedIndex());
        } else {
            // Don't send selection for none-selected in list
            boolean[] sel = new boolean[size()];
            // getSelectedFlags fills sel with one flag per item and returns how many items are
            // selected.
            int count = getSelectedFlags(sel);
            // If nothing selected and nothing to be send,
            // send nothing...
            if (count == 0 && this.allowEmpty) {
                // With nothing selected, allowEmpty makes the result null; otherwise an empty
                // string is returned.
                return null;
            } else if (count == 0) {
                return "";
            } else {
                String command = "";
                int val = 0;
                for (int i = 0; i < sel.length; i++) {
                    if (sel[i]) {
                        if (val > 0) {
                            command += "&";
                        }
                        // The suffix counts selected items, not positions: with items 0 and 2
                        // selected and name opt, the result is opt_0=A&opt_1=C.
                        command += recordName + "_" + val + "=" +
                            UrlEncoder.encode(getLabel(i));
                            
                        val++;
                    }
                }
                return command;
            }
        }
    }

    public String getSubtitle() {

        return this.recordName;
    }

    public String getDetail() {
        if (mode == Choice.EXCLUSIVE || mode == Choice.POPUP || mode == Choice.IMPLICIT) {
            // The detail for a single choice is the 1-based selected index, for example "3" for
            // the third item, or null when nothing is selected.
            return (getSelectedIndex() >= 0) ? 
                Integer.toString(getSelectedIndex() + 1) : null;

        } else {
            // Could be multi
            boolean[] sel = new boolean[size()];
            int count = getSelectedFlags(sel);
            // If nothing selected and nothing to be send,
            // send nothing...
            if (count == 0 && this.allowEmpty) {
                return null;
            } else if (count == 0) {
                return "";
            } else {
                String command = "";
                int val = 0;

                for (int i = 0; i < sel.length; i++) {
                    if (sel[i]) {
                        if (val > 0) {
                            command += ";";
                        }
                        // The detail for multiple choice lists 0-based positions separated by
                        // semicolons, for example "0;2" for the first and third items.
                        command += "" + i;
                        val++;
                    }
                }
                return command;
            }
        }
    }

    public boolean handleKeyEvent(int keyCode, int gameAction) {
        boolean result = super.handleKeyEvent(keyCode, gameAction);

        // Keys other than FIRE select the focused item when submitOnSelect is set (exclusive).
        if (result && this.submitOnSelect && mode == Choice.EXCLUSIVE && gameAction != Canvas.FIRE) {
            // This applies only when the superclass consumed the key, so moving focus in an
            // exclusive list also moves the selection, while FIRE keeps its usual handling.
            super.setItemSelected(focusIndex, true);
        }
        return result;
    }

    public void setForm(Style style) {
        super.setForm(style);
    }
}
