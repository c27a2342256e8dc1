import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of a choice: an icon item with a selected state. Rows of an exclusive choice show a
 * radio box, rows of a multiple choice a check box; other rows show only icon and text.
 */
public class ChoiceElement extends IconItem
{
	public boolean selected;
	/** Choice.EXCLUSIVE, Choice.MULTIPLE, Choice.IMPLICIT or Choice.POPUP. */
	private final int choiceType;
	private int boxSize;

	public ChoiceElement(String text, Image image, int choiceType, Style style)
	{
		super(null, text, image, style);
		this.choiceType = choiceType;
		this.mode = INTERACTIVE;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
		repaint();
	}

	/** The row's font (an implicit list row's line font). */
	public void setRowFont(Font font)
	{
		setFont(font);
	}

	/** The row's bitmap font (an implicit list row's line bitmap font). */
	public void setRowTextStyle(Bitmap textStyle)
	{
		setTextStyle(textStyle);
	}

	/** The row's background while selected (an implicit list row's selbgcolor). */
	public void setRowSelectedBackground(Colour selectedBackground)
	{
		setSelectedBackground(selectedBackground);
	}

	public void toggle()
	{
		setSelected(!selected);
	}

	private boolean hasBox()
	{
		return choiceType == Choice.EXCLUSIVE || choiceType == Choice.MULTIPLE;
	}

	public void updateSize(int firstLineWidth, int lineWidth)
	{
		if (!hasBox()) {
			super.updateSize(firstLineWidth, lineWidth);
			return;
		}
		// The box is 2 pixels shorter than the font, so a 14-pixel font gives a 12-pixel box.
		boxSize = font.getHeight() - 2;
		int boxWidth = boxSize + paddingHorizontal;
		// Text is laid out in the width left after the box and its gap; width then adds them back
		// and height covers the box.
		super.updateSize(firstLineWidth - boxWidth, lineWidth - boxWidth);
		width += boxWidth;
		height = Math.max(height, boxSize);
	}

	public void paintItem(int x, int y, int leftBorder, int rightBorder, Graphics g)
	{
		if (!hasBox()) {
			super.paintItem(x, y, leftBorder, rightBorder, g);
			return;
		}
		// One pixel down, so a box of font height minus 2 sits inside the line with a pixel above
		// and below.
		int boxY = y + 1;
		if (choiceType == Choice.EXCLUSIVE) {
			g.drawArc(x, boxY, boxSize, boxSize, 0, 360);
			if (selected)
				g.fillArc(x + 3, boxY + 3, boxSize - 5, boxSize - 5, 0, 360);
		} else {
			g.drawRect(x, boxY, boxSize, boxSize);
			if (selected) {
				g.drawLine(x + 2, boxY + boxSize / 2, x + boxSize / 2, boxY + boxSize - 2);
				g.drawLine(x + boxSize / 2, boxY + boxSize - 2, x + boxSize - 2, boxY + 2);
			}
		}
		int boxWidth = boxSize + paddingHorizontal;
		// leftBorder moves with x, so wrapped lines also start after the box.
		super.paintItem(x + boxWidth, y, leftBorder + boxWidth, rightBorder, g);
	}
}
