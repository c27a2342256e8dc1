/*
 * A laid-out run of text for WrappedTextItem, measured when created with either a device Font or a
 * bitmap font's glyph layout. paint draws the glyph layout when there is one, and otherwise the
 * plain string.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextSegment extends LayoutBox {

	/**
	 * The WrappedTextItem, kept apart from the Component passed to the superclass.
	 */
	private final WrappedTextItem owner;
	public String text;

	public Font font;
	public Bitmap customFont;
	public ImageTextLayout glyph;


	public TextSegment( WrappedTextItem parentItem, Component owner, Hashtable attributes, String text,
			Font font ) {
		super(owner);
		this.owner = parentItem;
		this.attributes = attributes;


		this.text = text;
		this.font = font;	

		this.width = font.charsWidth( text.toCharArray(), 0, text.length() );
		this.height = font.getHeight();

	}

	public TextSegment( WrappedTextItem parentItem, Component owner, Hashtable attributes, String text,
			Bitmap font) {
		super(owner);

		this.owner = parentItem;

		this.text = text;
		this.attributes = attributes;
		this.customFont = font;


		this.glyph = this.customFont.layout(text);
		this.width = glyph.getMaxWidth();
		this.height = glyph.getTotalHeight();
	}

	public int getLength() {
		return text.length();
	}

	/**
	 * Pixel offset of character n from the start of the segment, measured the same way as the
	 * width; n runs from 0 to the text length.
	 */
	public int getColumnX( int n ) {

		if( this.customFont != null) {
			return this.customFont.layout( text.substring(0,n) ).getMaxWidth();
		}

		return font.charsWidth( text.toCharArray(), 0, n );
	}

	/**
	 * Reflects the owning WrappedTextItem's focus, not this box's own.
	 */
	public boolean isFocused() {		
		return owner.focused;
	}

	public boolean isActive() { 
		return false;
	}

	public void paint( Graphics g ) {


		if(text!=null && glyph==null) {
			g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
		}

		if(glyph!=null) {
			glyph.draw(x, y, g);
		}

		super.paint(g);
	}

	public void release() {
		super.release();
		this.font = null;
		this.text = null;
		this.customFont = null;
		this.glyph = null;
	}
}
