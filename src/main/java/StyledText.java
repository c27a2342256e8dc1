import javax.microedition.lcdui.Font;

/**
 * Text with its size, colour, font and a style bitmap.
 */
public class StyledText {

	public String text;
	public int color;
	public int align;
	public Font font;
	public Bitmap style;
	
	public StyledText(String text, int color, int align, Font font, Bitmap style) {
		this.text = text;
		this.color = color;
		this.align = align;
		this.font = font;
		this.style = style;
	}
}
