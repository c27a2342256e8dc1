import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * A selectable list whose choices are stored in a Hashtable as keyPrefix + "-" + item key mapped
 * to "1" or "0". A ListItem row holds its key in order, its edit URL in name, its remove URL in
 * description and its default flag in selectable (ListItem.create's arguments); the parent is the
 * listscene's Form.
 */
public class ListForm
    extends ListScreen
    implements CommandHandler {

    private Form parent = null;

    private Vector items = new Vector();

    private int formId = 0;
    private String keyPrefix = null;

    private int requiredCount;
    private String warning = null;

    private Command editCommand = new Command("Edit", Command.ITEM, 4);
    private Command removeCommand = new Command("Remove", Command.ITEM, 5);

    public ListForm(Style displayStyle, Form parent,
            Vector items, int formId,
            String keyPrefix, int requiredCount,
            String warning) {
        super(null, formId, displayStyle);
        this.parent = parent;
        this.formId = formId;
        // The caller's Vector is kept, not copied, so later changes to it show up in saving and
        // restoring.
        this.items = items;
        this.keyPrefix = keyPrefix;

        this.requiredCount = requiredCount;
        this.warning = warning;

        initItems();
    }

    // Stores the selections in the global attributes and drops the parent
    public void saveAndRelease() {
        // After this call, parent is null, so the form no longer holds its parent screen.
        saveItems(M2Active.getInstance().attributes);
        parent = null;
    }

    public static ListForm create(String styleName, Form parent,
            Vector items, int formId, String keyPrefix,
            int requiredCount, String warning) {

        Style displayStyle = null;

        if (null != styleName) {
            displayStyle = StyleRegistry.getStyle(styleName);
        }
        // This also runs when styleName is null, in which case the default style is used without
        // logging an error.
        if (null == displayStyle) {
            if (null != styleName) {
                Log.log("error",
                        "com.service2media.m2active.ListForm",
                        52,
                        "Style " + styleName,
                        " doesn't exist, falling back to default");
            }

            // If the default style is also missing, only an error is logged, and the form is still
            // built with a null style.
            displayStyle = StyleRegistry.getStyle("listformstyle");
            if (null == displayStyle) {
                Log.log("error",
                        "com.service2media.m2active.ListForm",
                        57,
                        "ListFormStyle not found!!");
            }
        }

        return new ListForm(displayStyle, parent, items, formId, keyPrefix,
                requiredCount, warning);
    }

    // Returns the warning when too few items are selected, else saves the values
    public String validate(Hashtable values) {
        // The array is created here only to be filled in by countSelected.
        boolean optionSelected[] = new boolean[items.size()];
        // With requiredCount 0 or less, this check always passes, so the values are always saved.
        if (countSelected(optionSelected) >= requiredCount) {
            saveItems(values);
            return null;
        } else {
            return warning;
        }
    }

    private void saveItems(Hashtable values) {

        // Set the form data
        for (int i = 0; i < items.size(); i++) {
            ListItem item = (ListItem) items.elementAt(i);
            if (item.selected) {
                // Every item writes a value, so an item that was deselected overwrites an earlier
                // "1" with "0".
                values.put(keyPrefix + "-" + item.order, "1");
            } else {
                values.put(keyPrefix + "-" + item.order, "0");
            }
        }

    }

    private void initItems() {
        // The list is cleared first so that items are never appended twice when the list is
        // rebuilt.
        clearItems();
        // As in the implicit list, the first row takes the focus as it is appended, so Select acts
        // on a row before any arrow key.
        body.focusFirst = true;

        // Append items to the list
        ListItem defaultItem = null;
        ListItem item = null;
        for (int i = 0; i < items.size(); i++) {
            item = (ListItem) items.elementAt(i);
            // Edit and Remove are only added to items that have the matching URL, so handleCommand
            // can assume that URL is present.
            item.setCommandHandler(this);

            if (item.name != null) {
                item.addCommand(editCommand);
            }
            if (item.description != null) {
                item.addCommand(removeCommand);
            }

            // If several items are marked as default, the last one wins.
            if (item.selectable) {
                defaultItem = item;
            }

            append(item);
        }

        if (defaultItem != null) {
            selectItem(defaultItem);
        }

    }

    // Restores the selections stored in the global attributes
    public void restoreSelections() {
        // Set the selected items

        for (int i = 0; i < items.size(); i++) {

            ListItem item = (ListItem) items.elementAt(i);
            String selected = (String) M2Active.getInstance().attributes
                    .get(keyPrefix + "-" + item.order);
            // Only "1" turns selection on, and no item is ever deselected here, so selections made
            // earlier stay in place.
            if (selected != null && selected.compareTo("1") == 0) {
                item.setSelected(true);
            }
        }

        repaint();
    }

    public void handleCommand(Command cmd, Item item) {
        // The commands are matched by reference, because each form builds its own Command
        // instances.
        if (cmd == editCommand) {
            // Get the item's URL
            String url = ((ListItem) item).name;
            M2Active.getInstance().loadUrl(url);
        } else if (cmd == removeCommand) {
            // Get the item's URL
            String url = ((ListItem) item).description;
            M2Active.getInstance().loadUrl(url);
        }
    }

}
