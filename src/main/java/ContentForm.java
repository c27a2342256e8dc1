import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen canvas that paints its background, title, a root container of items, a scrollbar,
 * the soft-key bar and the command menu, and the UpdateScheduler overlays on top. Keys go to the
 * overlays first, then to the soft keys or the open menu, then to the container.
 * Commands are kept here (not by the device): one BACK/CANCEL/EXIT/STOP command goes on the right
 * soft key, the others on the left one, as an "Options" menu when there are several.
 */
public class ContentForm extends Canvas
{
	/** Listener told when the focus moves between parts of the screen. */
	public interface FocusListener
	{
		void focusChanged(ContentForm form);
	}

	/**
	 * Raw key codes for the soft keys; gameActionOf maps them to 0, so they never act as game
	 * actions.
	 */
	public static final int LEFT_SOFT_KEY = -6;
	public static final int RIGHT_SOFT_KEY = -7;
	/**
	 * Reserved at the right edge of the content area: contentWidth is the screen width minus 3.
	 */
	private static final int SCROLLBAR_WIDTH = 3;
	/**
	 * One Animator thread for all forms, started by the first showNotify and not stopped here.
	 */
	private static Animator animator;

	/** The root container. */
	public FormItem items;
	/** The root a screen built without a default container brings (ListScreen's list). */
	public FormItem body;
	/** The screen style. */
	public Style style;
	public int contentX, contentY, contentWidth, contentHeight;
	/** The size the screen is laid out for: the canvas size, updated by sizeChanged. */
	public int screenWidth, screenHeight;
	public boolean paintEnabled = true;
	public FocusListener focusListener;

	private String title;
	private Item titleItem;
	private Item subtitleItem;
	private String message;
	private Font font = Font.getDefaultFont();
	private int barHeight;
	private boolean layoutDone;

	private CommandListener commandListener;
	private final Vector commands = new Vector();
	private final Hashtable childCommands = new Hashtable();
	private final Hashtable commandStyles = new Hashtable();
	private final Vector separators = new Vector();
	private FormItem menu;
	private boolean menuOpen;
	/**
	 * Marks that the items used no key's press.
	 */
	private static final int NO_KEY = Integer.MIN_VALUE;
	/**
	 * The key whose press the items used (see pressed), else NO_KEY. A key acts once: only that key's
	 * release goes on (released), to the items; the release of a key that an overlay, a soft key, the
	 * menu or the screen itself (a keymap) took, or that nothing used, goes no further.
	 */
	private int itemsKey = NO_KEY;

	public ContentForm(String title, Style style, boolean createDefaultContainer)
	{
		setFullScreenMode(true);
		this.title = title;
		if (createDefaultContainer) {
			items = new FormItem(true);
			items.owner = this;
		}
		setStyle(style);
		// Read after setFullScreenMode, so the size is the whole canvas.
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/** Sets the screen style; its font is used for the title and the soft keys. */
	public void setStyle(Style style)
	{
		this.style = style;
		if (style != null && style.font != null)
			font = style.font;
		requestLayout();
	}

	public void setTitle(String title)
	{
		this.title = title;
		this.titleItem = null;
		requestLayout();
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(Item item)
	{
		this.titleItem = item;
		if (item != null)
			item.owner = this;
		requestLayout();
	}

	/** Shows item under the title. */
	public void attachItem(Item item)
	{
		this.subtitleItem = item;
		if (item != null)
			item.owner = this;
		requestLayout();
	}

	/** Shows a short message above the soft keys until the next key press. */
	public void receiveMessage(String message)
	{
		this.message = message;
		repaint();
	}

	private void requestLayout()
	{
		layoutDone = false;
		// A hidden screen only marks the layout stale; the next paint lays it out.
		if (isShown())
			repaint();
	}

	/** Lays the items out again and repaints. */
	public void refresh()
	{
		if (items != null)
			items.requestLayout();
		requestLayout();
	}

	/** Drops the focus and scroll position and lays out again, for a reused screen. */
	public void reset()
	{
		closeMenu();
		message = null;
		if (items != null) {
			// -1 leaves no item focused.
			items.setFocusIndex(-1);
			items.setScrollOffset(0);
		}
		refresh();
	}

	/** Tells the items that they leave the screen, so they stop animations and loads. */
	public void releaseCore()
	{
		closeMenu();
		if (items != null)
			items.close();
	}

	public void disableAutoFocus()
	{
		if (items != null)
			items.focusFirst = false;
	}

	/**
	 * Computes the content area within x,y,w,h (below the title, above the soft keys) and lays the
	 * container out in it.
	 */
	public void layout(int x, int y, int w, int h)
	{
		barHeight = softKeyBarHeight();
		int top = y;
		if (titleItem != null)
			top += titleItem.layoutHeight(w, w);
		else if (title != null && title.length() > 0)
			top += font.getHeight() + 4;
		if (subtitleItem != null) {
			subtitleItem.y = top;
			top += subtitleItem.layoutHeight(w, w);
		}
		contentX = x;
		contentY = top;
		contentWidth = w - SCROLLBAR_WIDTH;
		// The height between title and soft keys; screen 320, title 18 and bar 18 give 284.
		contentHeight = y + h - barHeight - top;
		if (items != null) {
			// The container gets the inner height: content height minus margins, paddings and the
			// border on both sides.
			items.setHeight(contentHeight - items.marginTop - items.marginBottom - items.paddingTop
					- items.paddingBottom - 2 * items.borderWidth);
			// Marked stale first so layoutWidth recomputes for the new size.
			items.requestLayout();
			items.layoutWidth(contentWidth, contentWidth);
		}
		layoutDone = true;
	}

	public void paint(Graphics g)
	{
		if (!paintEnabled)
			return;
		int w = screenWidth, h = screenHeight;
		// Also redone when the bar height changes, since the newly focused item's commands can
		// show or hide the bar.
		if (!layoutDone || barHeight != softKeyBarHeight())
			layout(0, 0, w, h);
		g.setClip(0, 0, w, h);
		// A style without a background leaves what is under the screen (a subclass may paint first).
		if (style != null && style.background != null) {
			style.background.paint(0, 0, w, h, g);
		} else if (style == null) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, w, h);
		}
		g.setFont(font);
		int textColor = style != null ? style.getTextColor() : 0;
		if (titleItem != null) {
			titleItem.paint(0, 0, 0, w, g);
		} else if (title != null && title.length() > 0) {
			g.setColor(textColor);
			g.drawString(title, w / 2, 2, Graphics.TOP | Graphics.HCENTER);
			g.drawLine(0, font.getHeight() + 3, w, font.getHeight() + 3);
		}
		if (subtitleItem != null)
			subtitleItem.paint(0, subtitleItem.y, 0, w, g);
		if (items != null) {
			// The clip includes the scrollbar column; it is reset afterwards so bar, message and
			// menu can draw over the whole screen.
			g.clipRect(contentX, contentY, contentWidth + SCROLLBAR_WIDTH, contentHeight);
			items.paint(contentX, contentY, contentX, contentX + contentWidth, g);
			paintScrollBar(g);
			g.setClip(0, 0, w, h);
		}
		if (barHeight > 0)
			paintSoftKeys(g, w, h, textColor);
		if (message != null) {
			g.setColor(textColor);
			g.drawString(message, w / 2, h - barHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (menuOpen)
			paintMenu(g, w, h);
		UpdateScheduler.getInstance().paintOverlays(g);
	}

	/** The soft-key bar is shown only when there are commands (the focused item's count). */
	private int softKeyBarHeight()
	{
		// The bar is the font height plus 4 when shown.
		return menuOpen || getAllCommands().size() > 0 ? font.getHeight() + 4 : 0;
	}

	private void paintScrollBar(Graphics g)
	{
		int total = items.itemHeight;
		// No bar when the content fits; total <= 0 also keeps the division below from zero.
		if (total <= contentHeight || total <= 0)
			return;
		int barX = contentX + contentWidth;
		// The thumb shows the visible share: 200 of 800 pixels gives 50, never under 6.
		int thumb = Math.max(contentHeight * contentHeight / total, 6);
		// The scroll offset is negative when scrolled down; offset -300, content 200, total 800
		// gives 150 * 300 / 600 = 75.
		int pos = (-items.getScrollOffset()) * (contentHeight - thumb) / Math.max(total - contentHeight, 1);
		g.setColor(0xdddddd);
		g.fillRect(barX, contentY, SCROLLBAR_WIDTH, contentHeight);
		g.setColor(0x666666);
		g.fillRect(barX, contentY + pos, SCROLLBAR_WIDTH, thumb);
	}

	private void paintSoftKeys(Graphics g, int w, int h, int textColor)
	{
		int top = h - barHeight;
		g.setColor(0xeeeeee);
		g.fillRect(0, top, w, barHeight);
		g.setColor(textColor);
		g.drawLine(0, top, w, top);
		String left, right;
		if (menuOpen) {
			left = "Select";
			right = "Cancel";
		} else {
			Vector all = getAllCommands();
			// Removing back from the copy leaves the commands for the left key.
			Command back = getBackCommand(all);
			if (back != null)
				all.removeElement(back);
			left = all.size() == 1 ? ((Command) all.elementAt(0)).getLabel() : (all.size() > 1 ? "Options" : null);
			right = back != null ? back.getLabel() : null;
		}
		if (left != null)
			g.drawString(left, 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
		if (right != null)
			g.drawString(right, w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private void paintMenu(Graphics g, int w, int h)
	{
		// The menu is laid out in three quarters of the screen width.
		int menuWidth = menu.layoutWidth(w * 3 / 4, w * 3 / 4);
		int menuHeight = menu.layoutHeight(w * 3 / 4, w * 3 / 4);
		// The menu ends 2 pixels above the soft-key bar and is clamped to the top of the screen.
		int top = Math.max(0, h - barHeight - menuHeight - 2);
		g.setColor(0xffffff);
		g.fillRect(0, top, menuWidth + 2, menuHeight + 2);
		g.setColor(0);
		g.drawRect(0, top, menuWidth + 1, menuHeight + 1);
		// Submenus open within the area above the soft keys.
		g.setClip(0, 0, w, h - barHeight);
		menu.paint(1, top + 1, 1, 1 + menuWidth, g);
		g.setClip(0, 0, w, h);
		// A separator is drawn between two entries whose priorities enclose its priority.
		for (int i = 0; i + 1 < menu.size(); i++) {
			Item a = menu.getItem(i), b = menu.getItem(i + 1);
			int pa = ((CommandItem) a).command.getPriority();
			int pb = ((CommandItem) b).command.getPriority();
			for (int s = 0; s < separators.size(); s++) {
				int p = ((Integer) separators.elementAt(s)).intValue();
				// A separator with priority 5 falls between entries with priorities 5 and 6; break
				// draws one line per gap even if several match.
				if (pa <= p && p < pb) {
					// One pixel above the second entry, shifted by the menu's offsetY.
					int ly = top + 1 + menu.offsetY + b.y - 1;
					g.setColor(0x888888);
					g.drawLine(2, ly, menuWidth - 1, ly);
					break;
				}
			}
		}
	}

	public void sizeChanged(int w, int h)
	{
		screenWidth = w;
		screenHeight = h;
		UpdateScheduler.getInstance().setSize(w, h);
		requestLayout();
	}

	public void showNotify()
	{
		UpdateScheduler.getInstance().setSize(screenWidth, screenHeight);
		// The Animator ticks whichever form was shown last.
		StyleRegistry.currentCanvas = this;
		if (animator == null) {
			animator = new Animator();
			animator.start();
		}
		layoutDone = false;
		if (items == null)
			items = body;
		if (items != null)
			items.onShow();
	}

	public void hideNotify()
	{
		releaseCore();
	}

	/**
	 * The animation tick: animates the items, the menu and the overlays. True when the screen must
	 * be repainted.
	 */
	public boolean flushIfPending()
	{
		// |= rather than || so every part advances on each tick.
		boolean animated = items != null && items.animate();
		if (menuOpen)
			animated |= menu.animate();
		animated |= UpdateScheduler.getInstance().hasActive();
		return animated;
	}

	private int gameActionOf(int keyCode)
	{
		// getGameAction throws IllegalArgumentException for a key code that is not valid; both
		// cases give 0.
		if (keyCode == LEFT_SOFT_KEY || keyCode == RIGHT_SOFT_KEY)
			return 0;
		try {
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	public void keyPressed(int keyCode)
	{
		message = null;
		// Cleared on every press, so a release reaches the items only after a press they used.
		itemsKey = NO_KEY;
		// Overlays see the key first; true means they took it.
		if (!UpdateScheduler.getInstance().dispatchKeyPressed(this, keyCode)) {
			int gameAction = gameActionOf(keyCode);
			if (keyCode == LEFT_SOFT_KEY)
				leftSoftKey();
			else if (keyCode == RIGHT_SOFT_KEY)
				rightSoftKey();
			else if (menuOpen)
				menuKey(keyCode, gameAction);
			else
				pressed(keyCode, gameAction);
		}
		repaint();
	}

	public void keyRepeated(int keyCode)
	{
		if (!UpdateScheduler.getInstance().dispatchKeyRepeated(this, keyCode)) {
			int gameAction = gameActionOf(keyCode);
			if (menuOpen)
				menu.onKeyRepeated(keyCode, gameAction);
			else if (items != null)
				items.onKeyRepeated(keyCode, gameAction);
		}
		repaint();
	}

	public void keyReleased(int keyCode)
	{
		// Only when no overlay took it, no menu is open and it is the key whose press the items
		// used.
		if (!UpdateScheduler.getInstance().dispatchKeyReleased(this, keyCode) && !menuOpen && keyCode == itemsKey)
			released(keyCode, gameActionOf(keyCode));
		repaint();
	}

	/** Handles a key press on the content; true when it was used. */
	public boolean pressed(int keyCode, int gameAction)
	{
		boolean used = items != null && items.handleKeyEvent(keyCode, gameAction);
		if (used)
			itemsKey = keyCode;
		return used;
	}

	/**
	 * Handles the release of a key whose press the items used (keyReleased passes no other): the
	 * release is theirs, so it counts as used and acts nowhere else.
	 */
	public boolean released(int keyCode, int gameAction)
	{
		if (items != null)
			items.onKeyHeld(keyCode, gameAction);
		return true;
	}

	public void pointerPressed(int x, int y)
	{
		onPointerPressed(x, y);
		repaint();
	}

	/** Soft-key bar, open menu or content, by where x,y lies; true when the press was used. */
	public boolean onPointerPressed(int x, int y)
	{
		int h = screenHeight;
		// A tap on the bar: the left half acts as the left soft key, the right half as the right.
		if (y >= h - barHeight) {
			if (x < screenWidth / 2)
				leftSoftKey();
			else
				rightSoftKey();
			return true;
		}
		if (menuOpen) {
			// Same position as paintMenu; coordinates are shifted by the menu's one-pixel frame
			// and a press the menu does not use closes it.
			int top = Math.max(0, h - barHeight - menu.itemHeight - 2);
			if (!menu.onPointerPressed(x - 1, y - top - 1))
				closeMenu();
			return true;
		}
		if (items != null && y >= contentY && y < contentY + contentHeight)
			return items.onPointerPressed(x - contentX, y - contentY);
		return false;
	}

	private void menuKey(int keyCode, int gameAction)
	{
		// LEFT closes the menu only when the menu did not use it.
		if (!menu.handleKeyEvent(keyCode, gameAction) && gameAction == Canvas.LEFT)
			closeMenu();
	}

	private void leftSoftKey()
	{
		if (menuOpen) {
			// Key code 0 with FIRE selects the focused entry.
			menu.handleKeyEvent(0, Canvas.FIRE);
			return;
		}
		Vector all = getAllCommands();
		Command back = getBackCommand(all);
		if (back != null)
			all.removeElement(back);
		// A single command without sub-commands fires directly; with sub-commands it still opens a
		// menu.
		if (all.size() == 1 && childCommands.get(all.elementAt(0)) == null)
			fireCommand((Command) all.elementAt(0));
		else if (all.size() > 0)
			openMenu(all);
	}

	private void rightSoftKey()
	{
		if (menuOpen) {
			closeMenu();
			return;
		}
		// The right key fires the first back-type command in priority order.
		Command back = getBackCommand(getAllCommands());
		if (back != null)
			fireCommand(back);
	}

	/** Opens the command menu with the given commands (the soft-key menu, or a popup item's). */
	public void openMenu(Vector list)
	{
		// A new menu each time; closeMenu discards it.
		menu = new FormItem(true);
		menu.owner = this;
		for (int i = 0; i < list.size(); i++) {
			Command cmd = (Command) list.elementAt(i);
			CommandItem entry = new CommandItem(cmd, menu, (Style) commandStyles.get(cmd));
			addChildren(entry);
			menu.add(entry);
		}
		menuOpen = true;
	}

	private void addChildren(CommandItem entry)
	{
		Vector children = (Vector) childCommands.get(entry.command);
		if (children == null)
			return;
		for (int i = 0; i < children.size(); i++) {
			Command child = (Command) children.elementAt(i);
			CommandItem childEntry = new CommandItem(child, entry, (Style) commandStyles.get(child));
			addChildren(childEntry);
			entry.addSubCommand(childEntry);
		}
	}

	private void closeMenu()
	{
		if (menuOpen) {
			menuOpen = false;
			menu.close();
			menu = null;
		}
	}

	/** The screen's commands and those of the focused item, by priority. */
	private Vector getAllCommands()
	{
		// A copy, so callers may remove entries without changing the screen's commands.
		Vector all = new Vector();
		for (int i = 0; i < commands.size(); i++)
			all.addElement(commands.elementAt(i));
		Item item = getCurrent();
		if (item != null && item.commands != null)
			for (int i = 0; i < item.commands.size(); i++)
				insertByPriority(all, (Command) item.commands.elementAt(i));
		return all;
	}

	private static Command getBackCommand(Vector list)
	{
		for (int i = 0; i < list.size(); i++) {
			Command cmd = (Command) list.elementAt(i);
			int type = cmd.getCommandType();
			if (type == Command.BACK || type == Command.CANCEL || type == Command.EXIT || type == Command.STOP)
				return cmd;
		}
		return null;
	}

	private static void insertByPriority(Vector list, Command cmd)
	{
		// A command already in the list is not added again.
		if (list.contains(cmd))
			return;
		int i = 0;
		// Goes after equal priorities so they keep their adding order; inserting 2 into 1,2,2,5
		// gives index 3.
		while (i < list.size() && ((Command) list.elementAt(i)).getPriority() <= cmd.getPriority())
			i++;
		list.insertElementAt(cmd, i);
	}

	public void addCommand(Command cmd)
	{
		insertByPriority(commands, cmd);
		requestLayout();
	}

	public void addStyledCommand(Command cmd, Style style)
	{
		if (style != null)
			commandStyles.put(cmd, style);
		addCommand(cmd);
	}

	public void removeCommand(Command cmd)
	{
		commands.removeElement(cmd);
		// Also drops its sub-commands and style; its entry under another parent stays.
		childCommands.remove(cmd);
		commandStyles.remove(cmd);
		requestLayout();
	}

	/** Adds child as a sub-command of parent in the menu. */
	public void setCommands(Command child, Command parent)
	{
		setCommands(child, parent, null);
	}

	public void setCommands(Command child, Command parent, Style style)
	{
		Vector children = (Vector) childCommands.get(parent);
		if (children == null) {
			children = new Vector();
			childCommands.put(parent, children);
		}
		if (style != null)
			commandStyles.put(child, style);
		insertByPriority(children, child);
	}

	/** Draws a separator in the menu after the commands with a priority up to this one. */
	public void addSeparator(int priority)
	{
		// Not sorted; paintMenu checks every separator for each gap.
		separators.addElement(new Integer(priority));
	}

	public void setCommandListener(CommandListener listener)
	{
		this.commandListener = listener;
	}

	/**
	 * Runs a command: a command of the focused item goes to that item's handler, any other to the
	 * screen's CommandListener.
	 */
	public void fireCommand(Command cmd)
	{
		closeMenu();
		Item item = getCurrent();
		// The item's handler is used only if the item lists the command and has a listener;
		// otherwise the screen's listener gets it.
		if (item != null && item.commands != null && item.commands.contains(cmd) && item.commandListener != null)
			item.commandListener.handleCommand(cmd, item);
		else if (commandListener != null)
			commandListener.commandAction(cmd, this);
		repaint();
	}

	/** Shows a container as the root (ListScreen's list, as it gets its first row); ItemForm adds to it. */
	public int addItem(Item item)
	{
		item.owner = this;
		// The item must be a FormItem or the cast throws; the returned index is always 0.
		items = (FormItem) item;
		return 0;
	}

	/** Takes the root container off the screen (ListScreen's list, as it is cleared). */
	public void removeItem(Item item)
	{
		// Clears the root whatever item is given.
		items = null;
	}

	/** The focused item of the root container. */
	public Item getCurrent()
	{
		return items != null ? items.focusedItem : null;
	}

	/** Focuses the item at index in the root container. */
	public void setFocusedIndex(int index)
	{
		// The root container must exist.
		items.setFocusIndex(index);
		repaint();
	}

	/** Focuses the given item of the root container. */
	public void setCurrentItem(Item item)
	{
		// An item not in the root container changes nothing.
		int index = items.items.indexOf(item);
		if (index >= 0)
			setFocusedIndex(index);
	}

	/** An item's style changed: lay out and repaint. */
	public void styleApplied(Item item)
	{
		requestLayout();
	}

	public void scrollUp()
	{
		scrollKey(Canvas.UP);
	}

	public void scrollDown()
	{
		scrollKey(Canvas.DOWN);
	}

	public void scrollLeft()
	{
		scrollKey(Canvas.LEFT);
	}

	public void scrollRight()
	{
		scrollKey(Canvas.RIGHT);
	}

	private void scrollKey(int gameAction)
	{
		// A simulated press through pressed, so overlays and the menu do not see it.
		pressed(getKeyCode(gameAction), gameAction);
		repaint();
	}
}
