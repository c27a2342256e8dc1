import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An icon item: a text item with an image (or a sprite frame) beside it, on the left unless set
 * to the right (setListType(Graphics.RIGHT)).
 */
public class IconItem extends TextItem
{
	/**
	 * Drawn in preference to the sprite whenever set; setSprite clears it.
	 */
	public Image icon;
	/** A sprite shown instead of the icon when no icon is set. */
	public Sprite sprite;
	/** Where the icon goes: Graphics.LEFT or Graphics.RIGHT. */
	private int iconAlign = Graphics.LEFT;

	public IconItem(String text, Image icon, Style style)
	{
		this(null, text, icon, style);
	}

	public IconItem(String label, String text, Image icon, Style style)
	{
		super(label, text, style);
		this.icon = icon;
	}

	public void setImage(Image icon)
	{
		this.icon = icon;
		requestLayout();
	}

	/** Shows the sprite with the given frame (-1: its current frame) in place of the image. */
	public void setSprite(Sprite sprite, int frame)
	{
		this.icon = null;
		this.sprite = sprite;
		// A negative frame keeps the sprite's current frame.
		if (sprite != null && frame >= 0)
			sprite.setFrame(frame);
		requestLayout();
	}

	/** Sets the icon from an image resource; when it cannot be loaded the item keeps no icon. */
	public void loadIcon(String url)
	{
		try {
			setImage(StyleRegistry.loadImage(url, this, true));
		} catch (IOException e) {
			Log.log("error", "FileListScreen", 45, "unable to load icon " + url, e);
		}
	}

	/** Puts the icon left (Graphics.LEFT) or right (Graphics.RIGHT) of the text. */
	public void setListType(int align)
	{
		this.iconAlign = align;
		requestLayout();
	}

	private int iconWidth()
	{
		return icon != null ? icon.getWidth() : sprite != null ? sprite.getWidth() : 0;
	}

	private int iconHeight()
	{
		return icon != null ? icon.getHeight() : sprite != null ? sprite.getHeight() : 0;
	}

	public void updateSize(int firstLineWidth, int lineWidth)
	{
		if (icon == null && sprite == null) {
			super.updateSize(firstLineWidth, lineWidth);
			return;
		}
		// The icon width plus one horizontal padding is taken off both line widths before the text
		// is measured, and added back after: icon 16 and padding 4 leave 220 of 240.
		int iconWidth = iconWidth() + paddingHorizontal;
		super.updateSize(firstLineWidth - iconWidth, lineWidth - iconWidth);
		width += iconWidth;
		// The item is at least as tall as the icon; paintItem centres the icon in that height.
		height = Math.max(height, iconHeight());
	}

	public void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g)
	{
		if (icon == null && sprite == null) {
			super.paintItem(x, y, leftBorder, rightBorder, g);
			return;
		}
		int iconWidth = iconWidth() + paddingHorizontal;
		// A right icon sits flush against rightBorder by its bare width; the padding falls between
		// it and the text.
		int iconX = iconAlign == Graphics.RIGHT ? rightBorder - iconWidth() : x;
		int iconY = y + (height - iconHeight()) / 2;
		if (icon != null) {
			g.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
		} else {
			sprite.setPosition(iconX, iconY);
			sprite.paint(g);
		}
		if (iconAlign == Graphics.RIGHT) {
			rightBorder -= iconWidth;
		} else {
			x += iconWidth;
			leftBorder += iconWidth;
		}
		super.paintItem(x, y, leftBorder, rightBorder, g);
	}
}
