import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of items that paints its children one below the other, moves the focus between
 * them with UP/DOWN and scrolls when it has a fixed height (setHeight).
 */
public class FormItem extends Item
{
	public ItemQueue items = new ItemQueue();
	/** Focus the first focusable item as soon as the container is laid out. */
	public boolean focusFirst;
	public int focusIndex = -1;
	public Item focusedItem;
	/** The focused item's style from before it got the focus. */
	public Style itemStyle;
	/** Style given to a child when it gets the focus; null keeps its style and draws a frame. */
	public Style focusStyle;
	/** Focus pendingFocusIndex (or the first focusable item when -1) at the next layout. */
	public boolean focusPending;
	public int pendingFocusIndex = -1;
	/** Cache of the items as an array (see ensurePanel). */
	public Item[] panels;
	/** A view that lays out and paints the items instead of the container; none by default. */
	public Item delegate;
	public Item scrollBar;
	public Style savedScrollStyle;
	/** Vertical scroll offset (0 or negative) and the visible height (-1: no scrolling). */
	private int scrollOffset;
	private int scrollHeight = -1;
	/** A mixscene's <specialkeypress/>: digit keys stay keys and do not move the focus as 2/4/6/8/5. */
	public boolean digitKeys;

	public FormItem(boolean focusFirst)
	{
		// A height of -1 means the container never scrolls by itself.
		this(null, focusFirst, null, -1);
	}

	public FormItem(boolean focusFirst, ContentForm owner)
	{
		this(focusFirst);
		// The owner is set after the constructor chain has finished.
		this.owner = owner;
	}

	public FormItem(boolean focusFirst, Style style)
	{
		this(null, focusFirst, style, -1);
	}

	public FormItem(String label, boolean focusFirst, Style style, int height)
	{
		super(label, 0, INTERACTIVE, style);
		this.focusFirst = focusFirst;
		this.scrollHeight = height;
	}

	/**
	 * Adds item at the end; a focusable item makes the container focusable, and gets the focus when
	 * the container focuses its first item and has none focused. A container that is not in a form
	 * yet focuses it at its first layout.
	 */
	public void add(Item item)
	{
		item.parent = this;
		// This only turns the container focusable. Adding PLAIN items never makes it PLAIN again.
		if (item.mode != PLAIN)
			mode = INTERACTIVE;
		items.add(item);
		if (focusFirst && focusedItem == null && item.mode != PLAIN && item.visible && getForm() != null)
			focusElement(items.size() - 1, item, 0);
		requestLayout();
	}

	public void insert(int index, Item item)
	{
		item.parent = this;
		items.insert(index, item);
		// Inserting at or before the focused index shifts focusIndex so it still names the focused
		// item. Unlike add, insert does not change mode or focus.
		if (focusIndex >= index)
			focusIndex++;
		requestLayout();
	}

	/** Replaces the item at index; returns the old one. */
	public Item setItem(int index, Item item)
	{
		item.parent = this;
		Item old = (Item) items.set(index, item);
		if (old == focusedItem) {
			// focusedItem is cleared first so focusElement neither restyles the old item a second
			// time nor skips traversing the new one.
			focusedItem = null;
			old.onAttach(itemStyle);
			focusElement(index, item, 0);
		}
		requestLayout();
		return old;
	}

	public Item getItem(int index)
	{
		return (Item) items.get(index);
	}

	/**
	 * The titles of the LabeledItem entries joined with "&" ("" with none); one missing title makes
	 * the whole result null.
	 */
	public String getFormData()
	{
		String queryPart = "";
		for (int i = 0; i < size(); i++) {
			if (getItem(i) instanceof LabeledItem) {
				String name = ((LabeledItem) getItem(i)).getTitle();
				if (name == null)
					return null;
				if (!queryPart.equals(""))
					queryPart += "&";
				queryPart += name;
			}
		}
		return queryPart;
	}

	/** The next page of a mixscene that fills this container (MixScene.onParsed). */
	public String nextUrl;

	public void setNextUrl(String nextUrl)
	{
		this.nextUrl = nextUrl;
	}

	public Item[] getItems()
	{
		Item[] all = new Item[items.size()];
		items.toArray(all);
		return all;
	}

	public int size()
	{
		return items.size();
	}

	public void clear()
	{
		// Focus is cleared before the items so the focused item gets its own style back.
		setFocusIndex(-1);
		items.clear();
		scrollOffset = 0;
		panels = null;
		requestLayout();
	}

	/** Makes sure panels holds the items and has an entry at index. */
	public void ensurePanel(int index)
	{
		// The cache is rebuilt only when it is missing, has a different length from items, or is
		// too short for index.
		if (panels == null || panels.length != items.size() || index >= panels.length) {
			panels = new Item[items.size()];
			items.toArray(panels);
		}
	}

	/** The focused index; ChoiceGroupItem gives it choice meaning. */
	public int getSelectedIndex()
	{
		return focusIndex;
	}

	public void setFocusIndex(int index)
	{
		// Any index out of range, including -1, removes the focus and restores the old item's
		// style.
		if (index < 0 || index >= items.size()) {
			if (focusedItem != null)
				focusedItem.onAttach(itemStyle);
			focusedItem = null;
			focusIndex = -1;
			return;
		}
		focusElement(index, getItem(index), 0);
	}

	/** True when focus given to a child is shown: the container is focused or is a screen's root. */
	private boolean focusActive()
	{
		// A container without a parent is a screen root, so focus inside it is always shown.
		return focused || parent == null;
	}

	/** Moves the focus to item (at index), coming from direction (a game action or 0). */
	public void focusElement(int index, Item item, int direction)
	{
		// The previous item's style is restored only while focus is shown. Otherwise its style was
		// never replaced.
		if (focusedItem != null && focusedItem != item && focusActive())
			focusedItem.onAttach(itemStyle);
		focusIndex = index;
		// Refocusing the same item does not traverse it again, so itemStyle keeps the style from
		// before it got the focus.
		if (focusedItem != item && focusActive())
			itemStyle = item.traverse(focusStyle, direction);
		focusedItem = item;
		// Before the first layout, positions are unknown. updateSize scrolls once the layout
		// exists.
		if (layoutValid)
			scrollToFocus(direction);
		repaint();
	}

	private int findFocusable(int from, int step)
	{
		// step is 1 or -1. The result is -1 when no visible, non-PLAIN item lies in that
		// direction.
		for (int i = from; i >= 0 && i < items.size(); i += step) {
			Item item = getItem(i);
			if (item.mode != PLAIN && item.visible)
				return i;
		}
		return -1;
	}

	/**
	 * Scrolls the focused item (or the area inside it that it wants visible) into view; that area
	 * becomes this container's visible area, for the containers around it.
	 */
	private void scrollToFocus(int direction)
	{
		Item item = focusedItem;
		if (item == null)
			return;
		if (item.visibleY != NO_POSITION) {
			// Item-relative coordinates become container coordinates: position, then offset, then
			// the inner area.
			visibleX = item.x + item.offsetX + item.visibleX;
			visibleY = item.y + item.offsetY + item.visibleY;
			visibleWidth = item.visibleWidth;
			visibleHeight = item.visibleHeight;
		} else {
			visibleX = item.x;
			visibleY = item.y;
			visibleWidth = item.itemWidth;
			visibleHeight = item.itemHeight;
		}
		setViewport(direction, visibleX, visibleY, visibleWidth, visibleHeight);
	}

	public void setFlag(boolean digitKeys)
	{
		this.digitKeys = digitKeys;
	}

	public void setScrollOffset(int offset)
	{
		scrollOffset = offset;
		repaint();
	}

	public int getScrollOffset()
	{
		return scrollOffset;
	}

	/** Sets the visible height; the container scrolls within it. */
	public void setHeight(int height)
	{
		scrollHeight = height;
		if (height > 0 && layoutValid)
			scrollToFocus(0);
	}

	/**
	 * Scrolls so that the area x,y,w,h (relative to the content) is visible; a container without a
	 * visible height asks its parent.
	 */
	public void setViewport(int direction, int x, int y, int w, int h)
	{
		// A container with no height of its own passes the area up in its parent's coordinates. A
		// top container does nothing.
		if (scrollHeight <= 0) {
			if (parent instanceof FormItem)
				((FormItem) parent).setViewport(direction, this.x + offsetX + x, this.y + offsetY + y, w, h);
			return;
		}
		int top = -scrollOffset;
		// For example, scrollHeight 100, offset 0 and an area at y=150 with h=30 give top=80 and
		// scrollOffset -80.
		if (y + h > top + scrollHeight)
			top = y + h - scrollHeight;
		// An area taller than the view shows its top rather than its bottom.
		if (y < top)
			top = y;
		// An area that fits on the first page is shown from the top.
		if (top < 0 || y + h <= scrollHeight)
			top = 0;
		scrollOffset = -top;
	}

	public void updateSize(int firstLineWidth, int lineWidth)
	{
		int y = 0;
		int maxWidth = 0;
		for (int i = 0; i < items.size(); i++) {
			Item item = getItem(i);
			if (!item.visible) {
				item.itemWidth = 0;
				item.itemHeight = 0;
				continue;
			}
			// Each child gets lineWidth for its first line as well. firstLineWidth is not used.
			item.shiftLayout(lineWidth, lineWidth);
			item.x = 0;
			item.y = y;
			// For example, heights 20 and 30 with padding 4 give 20+4+30 = 54 after the trailing
			// padding is removed.
			y += item.itemHeight + paddingVertical;
			if (item.itemWidth > maxWidth)
				maxWidth = item.itemWidth;
		}
		if (items.size() > 0)
			y -= paddingVertical;
		width = maxWidth;
		height = y;
		// layoutValid is set before focusing so focusElement can scroll to the item.
		layoutValid = true;
		// A pending focus takes priority over focusFirst.
		if (focusPending) {
			focusPending = false;
			int index = pendingFocusIndex >= 0 ? pendingFocusIndex : findFocusable(0, 1);
			pendingFocusIndex = -1;
			if (index >= 0 && index < items.size())
				focusElement(index, getItem(index), 0);
		} else if (focusedItem == null && focusFirst) {
			int index = findFocusable(0, 1);
			if (index >= 0)
				focusElement(index, getItem(index), 0);
		} else if (focusedItem != null) {
			scrollToFocus(0);
		}
		// Content that shrank is pulled back. For example, scrollHeight 100, height 150 and offset
		// -80 give -50. Content shorter than the view gives 0.
		if (scrollHeight > 0 && height + scrollOffset < scrollHeight)
			scrollOffset = Math.min(0, scrollHeight - height);
	}

	public void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g)
	{
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		// clipRect intersects with the current clip, which is restored after the loop.
		if (scrollHeight > 0)
			g.clipRect(leftBorder, y, rightBorder - leftBorder + 1, scrollHeight);
		int top = y + scrollOffset;
		for (int i = 0; i < items.size(); i++) {
			Item item = getItem(i);
			if (!item.visible)
				continue;
			int iy = top + item.y;
			// Only the vertical extent is tested against the clip.
			if (iy > clipY + clipH || iy + item.itemHeight < clipY)
				continue;
			item.paint(x + item.x, iy, leftBorder, rightBorder, g);
			// A nested FormItem draws the frames for its own children, so it gets no frame here.
			if (item == focusedItem && focusStyle == null && focusActive() && !(item instanceof FormItem)) {
				int fx = x + item.x;
				if (item.centered)
					fx = leftBorder + (rightBorder - leftBorder - item.itemWidth) / 2;
				else if (item.rightAligned)
					fx = rightBorder - item.itemWidth;
				g.setColor(0x3060c0);
				// The frame is at least as wide as the space between the borders.
				g.drawRect(fx, iy, Math.max(item.itemWidth, rightBorder - leftBorder) - 1, item.itemHeight - 1);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Gives the key to the focused item first, then moves the focus or scrolls on UP/DOWN. */
	public boolean handleKeyEvent(int keyCode, int gameAction)
	{
		// With digitKeys set, a digit key keeps its key code but moves no focus.
		if (digitKeys && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
			gameAction = 0;
		Item item = focusedItem;
		if (item != null && item.handleKeyEvent(keyCode, gameAction)) {
			if (layoutValid && item.layoutValid)
				scrollToFocus(gameAction);
			return true;
		}
		if (gameAction == Canvas.DOWN || gameAction == Canvas.UP) {
			int step = gameAction == Canvas.DOWN ? 1 : -1;
			int next = findFocusable(focusIndex + step, step);
			if (focusIndex < 0 && step < 0)
				next = -1;
			if (next >= 0) {
				focusElement(next, getItem(next), gameAction);
				return true;
			}
			// With no focusable item in that direction, the container scrolls instead.
			return scroll(step);
		}
		return super.handleKeyEvent(keyCode, gameAction);
	}

	/** Scrolls a third of the visible height in direction step (1 down, -1 up); true if it moved. */
	private boolean scroll(int step)
	{
		if (scrollHeight <= 0)
			return false;
		int old = scrollOffset;
		// The step is a third of the view, for example 30 for 90. It is at least 1, so a view
		// below 3 pixels still moves.
		int offset = scrollOffset - step * Math.max(scrollHeight / 3, 1);
		// The offset is clamped between the content bottom and 0. Content shorter than the view
		// stays at 0.
		if (offset < scrollHeight - height)
			offset = scrollHeight - height;
		if (offset > 0)
			offset = 0;
		scrollOffset = offset;
		return offset != old;
	}

	public boolean onKeyRepeated(int keyCode, int gameAction)
	{
		if (focusedItem != null && focusedItem.onKeyRepeated(keyCode, gameAction))
			return true;
		if (gameAction == Canvas.DOWN || gameAction == Canvas.UP)
			return handleKeyEvent(keyCode, gameAction);
		return false;
	}

	public boolean onKeyHeld(int keyCode, int gameAction)
	{
		return focusedItem != null && focusedItem.onKeyHeld(keyCode, gameAction);
	}

	/** x,y relative to the container; the item under it gets the focus and the press. */
	public boolean onPointerPressed(int x, int y)
	{
		// Pointer coordinates are converted to content coordinates, including the scroll offset.
		int cy = y - offsetY - scrollOffset;
		int cx = x - offsetX;
		for (int i = 0; i < items.size(); i++) {
			Item item = getItem(i);
			if (item.visible && cy >= item.y && cy < item.y + item.itemHeight) {
				if (item.mode != PLAIN && item != focusedItem)
					focusElement(i, item, 0);
				// A focusable item consumes the press even when it does not handle it.
				return item.onPointerPressed(cx - item.x, cy - item.y) || item.mode != PLAIN;
			}
		}
		return false;
	}

	public boolean animate()
	{
		boolean animated = false;
		for (int i = 0; i < items.size(); i++)
			animated |= getItem(i).animate();
		return animated;
	}

	public void onShow()
	{
		for (int i = 0; i < items.size(); i++)
			getItem(i).onShow();
	}

	public void close()
	{
		for (int i = 0; i < items.size(); i++)
			getItem(i).close();
	}

	/** Opens the container as a popup at x,y: it takes the focus, on its first item. */
	public void open(int x, int y)
	{
		this.x = x;
		this.y = y;
		traverse(null, 0);
	}

	public Style traverse(Style focusStyle, int direction)
	{
		Style previous = super.traverse(focusStyle, direction);
		if (focusedItem != null) {
			// A focused child gets the focus back with this container's focusStyle.
			itemStyle = focusedItem.traverse(this.focusStyle, direction);
		} else {
			// Entering from below (UP) focuses the last focusable item. Any other direction
			// focuses the first.
			int index = direction == Canvas.UP ? findFocusable(items.size() - 1, -1) : findFocusable(0, 1);
			if (index >= 0)
				focusElement(index, getItem(index), direction);
		}
		return previous;
	}

	public void onAttach(Style originalStyle)
	{
		// The child's style is restored before the container's own.
		if (focusedItem != null)
			focusedItem.onAttach(itemStyle);
		super.onAttach(originalStyle);
	}
}
