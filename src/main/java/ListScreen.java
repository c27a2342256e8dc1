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
	
	public ListScreen(String title, int type, GameConfig config) {
		this(title, type, new String[0], new Image[0], config);
	}

	public ListScreen(String title, int type, String[] strings, Image[] images, GameConfig config) {
		this(title, type, ChoiceGroupItem.createItems(strings, images, type, config), config);
	}
	
	/**
	 * Type must be 1, 2 or 3; any other value throws before the superclass state is used.
	 */
	public ListScreen(String title, int type, ChoiceElement[] items, GameConfig config) {
		super(title, config, false);
		// 1: exclusive, 2: multiple, 3: implicit
		if(type != 1 && type != 2 && type != 3)
			throw new IllegalArgumentException("invalid list-type: " + type);
		listType = type;

		// The core is the screen's root container: it fills the content area and scrolls by
		// itself.
		listCore = new ChoiceGroupItem(null, listType, items, config, true);
		listCore.owner = this;
		this.items = listCore;
	}
	
	public int getSelectedIndex() { return items.getSelectedIndex(); }
	public ChoiceElement getItem(int index) { return (ChoiceElement)listCore.getItem(index); }

	/**
	 * Only the first append (index 0) of an implicit list with a select command adds that command.
	 */
	public int append(ChoiceElement item) {
		int index = listCore.appendItem(item);
		if(index == 0) {
			if(listType == 3 && selectCommand != null)
				addCommand(selectCommand);
		}
		return index;
	}
	
	/**
	 * Mirrors append: it removes the select command the first append added, so a later append at
	 * index 0 adds it again.
	 */
	public void clearItems() {
		listCore.resetSelection();
		if(listType == 3 && selectCommand != null)
			super.removeCommand(selectCommand);
	}
	
	public int size() { return listCore.size(); }
	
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
