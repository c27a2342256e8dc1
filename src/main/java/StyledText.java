import javax.microedition.lcdui.Font;

/**
 * Text with its colour, alignment, font and bitmap font; -1 or null leaves the style's own.
 */
public class StyledText {

	public String text;
	public int color;
	public int align;
	public Font font;
	public Bitmap bitmapFont;
	
	public StyledText(String text, int color, int align, Font font, Bitmap bitmapFont) {
		this.text = text;
		this.color = color;
		this.align = align;
		this.font = font;
		this.bitmapFont = bitmapFont;
	}
}
