import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Scene built from a listscene document: a ListForm of selectable rows. The list is described by
 * type (exclusive or multiple), keyprefix, required (rows that must be selected), warning and
 * style; each listitem has a line, a numeric key, and optional editurl, removeurl and default.
 * Selections are posted as keyprefix-key = 1/0 and kept in the app's attributes.
 */
public class Form extends Scene {
    public ListForm listForm;

    public Vector items = new Vector();

    public String styleName = null;

    /** 1 exclusive, 2 multiple; 0 until a valid type element is read. */
    public int listType = 0;

    public String keyPrefix = null;

    public int requiredCount = 0;

    public String warning = null;

    public Form(ResponseHandler handler, String url, M2Active owner) throws ProcessException, IOException {
        super(handler, url, owner);
    }

    /**
     * The type must come before the rows, since each row is styled for the list type.
     */
    public void parseElement(XmlReader reader) throws ProcessException, IOException {
        if (reader.getName().equals("listitem")) {
            ListItem item = parseListItem(reader);
            if (item != null) {
                items.addElement(item);
            }
        } else if (reader.getName().equals("type")) {
            reader.next();
            String type = reader.getText();
            if ("exclusive".equals(type)) {
                listType = 1;
            } else if ("multiple".equals(type)) {
                listType = 2;
            }
        } else if (reader.getName().equals("keyprefix")) {
            reader.next();
            keyPrefix = reader.getText();
        } else if (reader.getName().equals("required")) {
            reader.next();
            requiredCount = Integer.parseInt(reader.getText());
        } else if (reader.getName().equals("warning")) {
            reader.next();
            warning = reader.getText();
        } else if (reader.getName().equals("style")) {
            reader.next();
            styleName = reader.getText();
        } else {
            super.parseElement(reader);
        }
    }

    /**
     * Reads one listitem; a row without its line or key yields null and is not added.
     */
    private ListItem parseListItem(XmlReader reader) throws ProcessException, IOException {
        StyledText line = null;
        int key = -1;
        String editUrl = null;
        String removeUrl = null;
        boolean isDefault = false;

        int next = reader.next();
        while (next != 3 || !reader.getName().equals("listitem")) {
            if (2 == next) {
                if (reader.getName().equals("line")) {
                    line = parseText(reader);
                } else if (reader.getName().equals("key")) {
                    reader.next();
                    key = Integer.parseInt(reader.getText());
                } else if (reader.getName().equals("editurl")) {
                    reader.next();
                    editUrl = reader.getText();
                } else if (reader.getName().equals("removeurl")) {
                    reader.next();
                    removeUrl = reader.getText();
                } else if (reader.getName().equals("default")) {
                    isDefault = true;
                } else {
                    super.parseElement(reader);
                }
            }
            next = reader.next();
        }

        if (line == null || key == -1) {
            return null;
        }
        return ListItem.create(line, key, editUrl, removeUrl, listType, isDefault);
    }

    /**
     * Needs a valid type and a keyprefix. Selections stored by an earlier visit are restored.
     */
    public void onParsed(FormItem item) throws ProcessException, IOException {
        if (listType == 0 || keyPrefix == null) {
            throw new ProcessException("Invalid listscene");
        }
        listForm = ListForm.create(styleName, this, items, listType, keyPrefix,
                requiredCount, warning);
        listForm.restoreSelections();
        screen = listForm;

        super.onParsed(item);
        pending = true;
    }

    /**
     * A form post sends the selections; fewer selected rows than required gives the warning.
     */
    public String collectFormData(Hashtable parameters) {
        return listForm.validate(parameters);
    }

    /**
     * The selections are kept in the app's attributes before the scene goes.
     */
    public void dispose() {
        if (listForm != null) {
            listForm.saveAndRelease();
        }
        listForm = null;
        super.dispose();
    }

    public void releaseResources() {
    }
}
