import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every widget: label, layout, appearance mode and style, its place in the screen and the
 * parent container, decorations (margin, border, padding), size, focus, commands and key hooks.
 * Subclasses measure their content in updateSize and draw it in paintItem.
 */
public abstract class Item
{
	/** Appearance modes: a PLAIN item takes no focus. */
	public static final int PLAIN = 0;
	public static final int HYPERLINK = 1;
	public static final int INTERACTIVE = 3;

	public String label;
	/** Layout flags (MIDP Item.LAYOUT_*); the low two bits give the horizontal alignment. */
	public int layout;
	/** Appearance mode: PLAIN, HYPERLINK or INTERACTIVE. */
	public int mode;
	public Style style;
	/** A style that overrides the focus style handed in by the container. */
	public Style ownStyle;
	/** The screen this item is shown on; nested items find it through their parent. */
	public ContentForm owner;
	public Item parent;

	public int marginLeft, marginRight, marginTop, marginBottom;
	public int borderWidth;
	public int paddingLeft, paddingRight, paddingTop, paddingBottom;
	/** Vertical padding between lines or child items. */
	public int paddingVertical;
	/** Horizontal padding between content parts (icon and text, for example). */
	public int paddingHorizontal;
	/** Extra horizontal room reserved by a subclass, and the limits of the outer size (0: none). */
	public int extraWidth, maxWidth, minHeight;
	public int indent;

	/** Content size wanted by the item and content size given to it. */
	public int preferredWidth, preferredHeight;
	public int width, height;
	/** Outer size, with margins, borders, padding and label. */
	public int itemWidth, itemHeight;
	/** Position relative to the parent's content area. */
	public int x, y;
	/** Position of the content relative to the item's top left corner. */
	public int offsetX, offsetY;
	/** Marks an unset position. */
	public static final int NO_POSITION = -9999;
	/** The area inside the content that must be visible when scrolling; visibleY NO_POSITION: none. */
	public int visibleX, visibleY = NO_POSITION, visibleWidth, visibleHeight;

	/**
	 * Derived from the low two bits of layout; change them through setLayout or setForm.
	 */
	public boolean centered, rightAligned, anchored;
	public boolean delegateKeys = true;
	public boolean layoutValid;
	/** Set once the item has been laid out, so a content change asks for a new layout. */
	public boolean dirty;
	public boolean visible = true;
	public boolean focused;
	public Font font = Font.getDefaultFont();
	/**
	 * Lets shiftLayout apply the constructor's style once; setForm sets it even for a null style.
	 */
	private boolean styleApplied;
	private int labelHeight;

	/** Colours filled behind the item when it is not focused and when it is; null: none. */
	public Colour background, selectedBackground;

	/** The default command, run by FIRE, and the item's other commands. */
	public Command itemCommand;
	public CommandHandler commandListener;
	public Vector commands;
	/** FIRE opens the item's commands as a menu instead of running the default command. */
	public boolean popup;

	public Item(String label, int layout, int mode, Style style)
	{
		this.label = label;
		this.layout = layout;
		this.mode = mode;
		// The style is only stored here; its decorations are applied at the first layout.
		this.style = style;
		setLayout(layout);
	}

	/** Measures the content for the given widths; sets width and height. */
	public abstract void updateSize(int firstLineWidth, int lineWidth);

	/** Paints the content at x,y; leftBorder and rightBorder bound the content horizontally. */
	public abstract void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g);

	public int getX()
	{
		return x;
	}

	public int getLayout()
	{
		return layout;
	}

	public void setLayout(int layout)
	{
		this.layout = layout;
		// 0: not anchored, 1 left, 2 right, 3 centred; layout 0x13 gives a centred item, 1 an
		// anchored one aligned neither way.
		int align = layout & 3;
		this.anchored = align != 0;
		this.centered = align == 3;
		this.rightAligned = align == 2;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/**
	 * Applies a style: decorations, font and layout. The Style fields left, width, top and height
	 * hold the margins, spacing the bottom padding, marginX/marginY the vertical/horizontal padding.
	 */
	public void setForm(Style style)
	{
		this.style = style;
		this.styleApplied = true;
		// A null style is marked applied but keeps the current decorations and font.
		if (style == null)
			return;
		marginLeft = style.left;
		marginRight = style.width;
		marginTop = style.top;
		marginBottom = style.height;
		paddingLeft = style.paddingLeft;
		paddingRight = style.paddingRight;
		paddingTop = style.paddingTop;
		paddingBottom = style.spacing;
		paddingVertical = style.marginX;
		paddingHorizontal = style.marginY;
		borderWidth = style.border != null ? style.border.thickness : 0;
		if (style.font != null)
			font = style.font;
		if (style.layout != 0)
			setLayout(style.layout);
		// Only this item is marked; unlike requestLayout, the parents keep their layout.
		layoutValid = false;
	}

	/** The screen that shows this item, or null. */
	public ContentForm getForm()
	{
		Item item = this;
		// The nearest owner up the parent chain wins; an item with none in its chain gets null.
		while (item != null) {
			if (item.owner != null)
				return item.owner;
			item = item.parent;
		}
		return null;
	}

	/** Marks this item and its parents for a new layout and repaints the screen. */
	public void requestLayout()
	{
		Item item = this;
		while (item != null) {
			item.layoutValid = false;
			item = item.parent;
		}
		repaint();
	}

	public void repaint()
	{
		ContentForm form = getForm();
		if (form != null && form.isShown())
			form.repaint();
	}

	/**
	 * Lays the item out: applies the style if not yet done, measures the content within the widths
	 * left after the decorations and sets the outer size.
	 */
	public void shiftLayout(int firstLineWidth, int lineWidth)
	{
		if (!styleApplied && style != null)
			setForm(style);
		// Decorations on each side: margin 2, border 1 and padding 3 give 6 a side, so a line
		// width of 240 leaves 228 for the content.
		int left = marginLeft + borderWidth + paddingLeft;
		int right = paddingRight + borderWidth + marginRight;
		int top = marginTop + borderWidth + paddingTop;
		int bottom = paddingBottom + borderWidth + marginBottom;
		labelHeight = 0;
		if (label != null && label.length() > 0)
			labelHeight = font.getHeight() + paddingVertical;
		int available = lineWidth;
		// maxWidth caps only the later lines; the first line width is passed unchanged.
		if (maxWidth != 0 && maxWidth < available)
			available = maxWidth;
		// Decorations wider than the line give updateSize a negative width.
		updateSize(firstLineWidth - left - right, available - left - right);
		offsetX = left;
		offsetY = top + labelHeight;
		itemWidth = width + left + right;
		// A label wider than the content widens the item, but not past the available width.
		if (labelHeight > 0 && font.stringWidth(label) + left + right > itemWidth)
			itemWidth = Math.min(available, font.stringWidth(label) + left + right);
		itemHeight = height + top + bottom + labelHeight;
		// minHeight only raises the outer height; a taller item keeps its own.
		if (minHeight != 0 && itemHeight < minHeight)
			itemHeight = minHeight;
		layoutValid = true;
		dirty = true;
	}

	/** The outer width, laying the item out first if needed. */
	public int layoutWidth(int firstLineWidth, int lineWidth)
	{
		if (!layoutValid)
			shiftLayout(firstLineWidth, lineWidth);
		return itemWidth;
	}

	/** The outer height, laying the item out first if needed. */
	public int layoutHeight(int firstLineWidth, int lineWidth)
	{
		if (!layoutValid)
			shiftLayout(firstLineWidth, lineWidth);
		return itemHeight;
	}

	/**
	 * Paints the item with its background, border and label at x,y; the item is aligned between
	 * leftBorder and rightBorder by its layout.
	 */
	public void paint(int x, int y, int leftBorder, int rightBorder, Graphics g)
	{
		if (!visible)
			return;
		// Laid out here with the border span as both widths when no layout is current.
		if (!layoutValid)
			shiftLayout(rightBorder - leftBorder, rightBorder - leftBorder);
		// Centring is done on the outer width: borders 0 and 240 with itemWidth 100 give x 70;
		// left alignment keeps the caller's x.
		if (centered)
			x = leftBorder + (rightBorder - leftBorder - itemWidth) / 2;
		else if (rightAligned)
			x = rightBorder - itemWidth;
		int bx = x + marginLeft;
		int by = y + marginTop;
		int bw = itemWidth - marginLeft - marginRight;
		int bh = itemHeight - marginTop - marginBottom;
		Colour fill = focused && selectedBackground != null ? selectedBackground : background;
		if (fill != null && fill.getRgb() != -1) {
			g.setColor(fill.getRgb());
			g.fillRect(bx, by, bw, bh);
		}
		// The style background goes over the fill and the border over both.
		if (style != null && style.background != null)
			style.background.paint(bx, by, bw, bh, g);
		if (style != null && style.border != null)
			style.border.paint(bx, by, bw, bh, g);
		if (labelHeight > 0) {
			g.setFont(font);
			g.setColor(style != null ? style.getTextColor() : 0);
			g.drawString(label, x + offsetX, y + offsetY - labelHeight, Graphics.TOP | Graphics.LEFT);
		}
		if (font != null)
			g.setFont(font);
		g.setColor(style != null ? style.getTextColor() : 0);
		int left = x + offsetX;
		// The content reaches the item's inner right edge when that is wider than the content, as
		// after a wider label: itemWidth 100 with offsetX 6 and right decorations 6 gives 88.
		int right = left + Math.max(width, itemWidth - offsetX - paddingRight - borderWidth - marginRight);
		// A custom item is painted in a clip of its own width, the viewport it keeps for handleInput;
		// the others keep the caller's clip (a command item opens its submenu beside itself).
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		if (this instanceof BaseItem)
			g.clipRect(left, clipY, right - left, clipH);
		paintItem(left, y + offsetY, left, right, g);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public void setBackground(Colour colour)
	{
		background = colour;
		repaint();
	}

	public void setSelectedBackground(Colour colour)
	{
		selectedBackground = colour;
		repaint();
	}

	/**
	 * Focuses the item with the given style (null keeps the current one) and returns the style it had
	 * before, for onAttach.
	 */
	public Style traverse(Style focusStyle, int direction)
	{
		Style previous = this.style;
		if (ownStyle != null)
			focusStyle = ownStyle;
		// A style equal to the current one is not applied again, so the layout stays valid.
		if (focusStyle != null && focusStyle != previous)
			setForm(focusStyle);
		focused = true;
		return previous;
	}

	/** Removes the focus and goes back to the given style. */
	public void onAttach(Style originalStyle)
	{
		focused = false;
		if (originalStyle != null && originalStyle != style)
			setForm(originalStyle);
	}

	/** Handles a key press; FIRE runs the default command. Returns true when the key was used. */
	public boolean handleKeyEvent(int keyCode, int gameAction)
	{
		// A popup item opens its command menu before the default command is considered.
		if (gameAction == Canvas.FIRE && popup && commands != null && getForm() != null) {
			getForm().openMenu(commands);
			return true;
		}
		if (gameAction == Canvas.FIRE && itemCommand != null && commandListener != null) {
			commandListener.handleCommand(itemCommand, this);
			return true;
		}
		return false;
	}

	public boolean onKeyRepeated(int keyCode, int gameAction)
	{
		return false;
	}

	/** Handles a key release. */
	public boolean onKeyHeld(int keyCode, int gameAction)
	{
		return false;
	}

	/** Handles a pointer press at x,y relative to the item; true when used. */
	public boolean onPointerPressed(int x, int y)
	{
		// Coordinates are relative to the item; only a press within its outer size runs the
		// default command.
		if (itemCommand != null && commandListener != null && x >= 0 && y >= 0 && x < itemWidth && y < itemHeight) {
			commandListener.handleCommand(itemCommand, this);
			return true;
		}
		return false;
	}

	/** Advances an animation; true when the item must be repainted. */
	public boolean animate()
	{
		return false;
	}

	/** Called when the item comes on the screen. */
	public void onShow()
	{
	}

	/** Called when the item leaves the screen. */
	public void close()
	{
	}

	/** Frees what the item holds (images, loaders, players); it is not shown again after. */
	public void release()
	{
	}

	public void addCommand(Command cmd)
	{
		if (commands == null)
			commands = new Vector();
		if (!commands.contains(cmd))
			commands.addElement(cmd);
	}

	public void removeCommand(Command cmd)
	{
		if (commands != null)
			commands.removeElement(cmd);
		// Removing the default command also clears it as default, so FIRE no longer runs it.
		if (cmd == itemCommand)
			itemCommand = null;
	}

	public void setDefaultCommand(Command cmd)
	{
		itemCommand = cmd;
		// The default command also joins the list, so it appears in the popup menu.
		if (cmd != null)
			addCommand(cmd);
	}

	public void setCommandHandler(CommandHandler handler)
	{
		this.commandListener = handler;
	}

	public void setPopup(boolean popup)
	{
		this.popup = popup;
	}

	/** The item that holds the content below the label: the item itself. */
	public Item getCurrentItem()
	{
		return this;
	}

	/** Reports a change of the item's value to the form's item listener. */
	public void notifyStateChanged()
	{
		ContentForm form = getForm();
		// Only an ItemForm is told of changes; other forms and detached items ignore them.
		if (form instanceof ItemForm)
			((ItemForm) form).queueItemChange(this);
	}

	/** True while the user edits the item's value (an input field). */
	public boolean isEditing()
	{
		return false;
	}

	/** Ends an edit in progress and keeps its value. */
	public void stopEditing()
	{
	}

	/** True when the item holds what it needs (a form may be sent). */
	public boolean isComplete()
	{
		return true;
	}
}
