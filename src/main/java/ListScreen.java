import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Full-screen list whose single ChoiceGroupItem body fills the form; the list type is fixed at
 * construction.
 */
public class ListScreen extends ContentForm {

	public static final Command SELECT_COMMAND = new Command("Select", Command.ITEM, 3);
	
	private Command selectCommand = SELECT_COMMAND;
	private int listType;
	private ChoiceGroupItem listCore;
	
	public ListScreen(String title, int type, Style config) {
		this(title, type, new String[0], new Image[0], config);
	}

	public ListScreen(String title, int type, String[] strings, Image[] images, Style config) {
		this(title, type, ChoiceGroupItem.createItems(strings, images, type, config), config);
	}
	
	/**
	 * Type must be Choice.EXCLUSIVE, MULTIPLE or IMPLICIT; any other value throws before the superclass state is used.
	 */
	public ListScreen(String title, int type, ChoiceElement[] items, Style config) {
		super(title, config, false);
		if(type != Choice.EXCLUSIVE && type != Choice.MULTIPLE && type != Choice.IMPLICIT)
			throw new IllegalArgumentException("invalid list-type: " + type);
		listType = type;

		// The core scrolls by itself and keeps a fixed size, so the form does not lay it out as a
		// normal item.
		listCore = new ChoiceGroupItem(null, listType, items, config, true);
		listCore.scrollable = true;
		listCore.owner = this;
		listCore.fixedSize = true;
		body = listCore;
	}
	
	public int getSelectedIndex() { return body.getSelectedIndex(); }
	public ChoiceElement getItem(int index) { return (ChoiceElement)listCore.getItem(index); }

	/**
	 * Only the first append (index 0) attaches the list: an implicit list with a select command
	 * gains that command, any other list adds the core as a visible item.
	 */
	public int append(ChoiceElement item) {
		int index = listCore.appendItem(item);
		if(index == 0) {
			if(listType == Choice.IMPLICIT && selectCommand != null)
				addCommand(selectCommand);
			else
				addItem(listCore);
		}
		return index;
	}
	
	/**
	 * Mirrors append: it detaches whatever the first append attached, so a later append at index
	 * 0 attaches it again.
	 */
	public void clearItems() {
		listCore.resetSelection();
		if(listType == Choice.IMPLICIT && selectCommand != null)
			super.removeCommand(selectCommand);
		else
			removeItem(listCore);
	}
	
	public int getSelectedRow() { return listCore.getSelectedRow(); }
	
	/** Selects the row as a key press would, so a single-choice list clears the row it had. */
	public void selectItem(ChoiceElement item) { listCore.setItemSelected(listCore.items.indexOf(item), true); }
	
	public int countSelected(boolean[] selected) {
		return listCore.getSelectedFlags(selected);
	}
	
	/**
	 * Removing the select command clears it for good, so later appends and clears of an implicit
	 * list fall back to adding or removing the core item.
	 */
	public void removeCommand(Command command) {
		if(command == selectCommand) selectCommand = null;
		super.removeCommand(command);
	}
	
	public String getTypeName() {
		return "list";
	}
}
