import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text item: the text wrapped at word boundaries into the available width, drawn with the item's
 * font, or with a bitmap font when one is set.
 */
public class TextItem extends Item
{
	public String text;
	/** Text colour, -1 for the style's text colour. */
	public int textColor = -1;
	/** Bitmap font that replaces the font, null for none. */
	public Bitmap textStyle;
	private String[] lines;
	private ImageTextLayout bitmapLines;

	public TextItem(String label, String text, Style style)
	{
		super(label, 0, PLAIN, style);
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	/** The text; TypeaheadList searches its rows by it. */
	public String getLabel()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
		requestLayout();
	}

	public void setTextColor(int rgb)
	{
		this.textColor = rgb;
		repaint();
	}

	public void setFont(Font font)
	{
		this.font = font;
		requestLayout();
	}

	public void setTextStyle(Bitmap textStyle)
	{
		this.textStyle = textStyle;
		requestLayout();
	}

	public void updateSize(int firstLineWidth, int lineWidth)
	{
		// Everything is cleared first, so null or empty text leaves a size of 0 and paintItem
		// draws nothing.
		lines = null;
		bitmapLines = null;
		width = 0;
		height = 0;
		if (text == null || text.length() == 0)
			return;
		if (textStyle != null)
			bitmapLines = textStyle.layout(text);
		// When layout returns null the text falls back to the font wrapping below.
		if (bitmapLines != null) {
			int align = centered ? Graphics.HCENTER : rightAligned ? Graphics.RIGHT : Graphics.LEFT;
			bitmapLines.layout(firstLineWidth, lineWidth, paddingVertical, align);
			width = bitmapLines.getMaxWidth();
			height = bitmapLines.getTotalHeight();
			return;
		}
		// font must be set at this point, since stringWidth and getHeight are called on it
		// directly.
		lines = StringUtil.wrapString(text, font, firstLineWidth, lineWidth);
		for (int i = 0; i < lines.length; i++)
			width = Math.max(width, font.stringWidth(lines[i]));
		// Padding goes only between lines: 3 lines of height 12 with padding 2 give 3*14-2 = 40.
		height = lines.length * (font.getHeight() + paddingVertical) - paddingVertical;
	}

	public void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g)
	{
		// -1 keeps whatever colour g already has.
		if (textColor != -1)
			g.setColor(textColor);
		if (bitmapLines != null) {
			// The anchor matches the alignment given to layout: the middle of the borders, the
			// right border, or x.
			int anchorX = centered ? (leftBorder + rightBorder) / 2 : rightAligned ? rightBorder : x;
			bitmapLines.draw(anchorX, y, g);
			return;
		}
		if (lines == null)
			return;
		g.setFont(font);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			int lineX = x;
			if (centered)
				lineX = leftBorder + (rightBorder - leftBorder - font.stringWidth(line)) / 2;
			else if (rightAligned)
				lineX = rightBorder - font.stringWidth(line);
			g.drawString(line, lineX, y, Graphics.TOP | Graphics.LEFT);
			y += font.getHeight() + paddingVertical;
		}
	}
}
