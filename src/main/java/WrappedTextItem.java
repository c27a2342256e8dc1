/*
 * Inline, editable text that is split into pieces and fed into a RichTextFlow bit by bit.
 * wrapLines breaks the text into words and single spaces, or into one string of asterisks when
 * masked. handle joins as many leading pieces as fit the available width into one TextSegment and
 * queues itself again while pieces remain. The editing methods change only the text; the pieces
 * are rebuilt by disable.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class WrappedTextItem extends Component implements Editable, Focusable {

	public String text;
	public int cursor;
	public Vector lines;
	public Bitmap font = null;
	public String fontName = null;
	public int linePadding;
	public boolean masked = false;
	public boolean showLastChar = false;
	public boolean disposed = false;

	public WrappedTextItem( Hashtable a, String text, String fontName ) {
		this.attributes = a;
		// Forces inline display and defaults alignment to left, writing into the caller's own
		// table.
		this.attributes.put("display", "inline");
		if (this.attributes.get("align")==null)
		this.attributes.put("align", "left");
		if( text == null ) {
			this.text = "";
		} else {
			this.text = text;
		}
		this.fontName = fontName;
		if( fontName != null ) {
			// Loads "/" + fontName + ".bmf" as a bitmap font; without a name, handle measures with
			// the device default font.
			this.font = Bitmap.load( new StringBuffer().append
					( "/" ).append(fontName).append(".bmf").toString());
		}
		// Passes the raw argument, so a null text gives a single empty piece.
		this.wrapLines( text );
	}
	
	private WrappedTextItem() {
		
	}

	public int getLength() {
		return this.text.length();
	}

	private void wrapLines( String text ) {
		if( this.disposed ) {
			return;
		}
		lines = new Vector();
		if( text != null ) {
			// Masked text becomes one asterisk per character, or, with showLastChar, all but the
			// last plus the real last character. Example: "abc" with showLastChar gives "**c".
			if( masked ) {
				String s = "";
				int count = text.length();
				if( showLastChar ) {
					count--;
				}
				for( int i=0; i<count; i++ ) {
					s = new StringBuffer().append(s).append("*").toString();
				}
				if( showLastChar && text.length() > 0 ) {
					s = new StringBuffer().append(s).append
					( text.charAt( text.length() - 1 )).toString();
				}
				lines.addElement( s );
			} else {
				while( text.length() != 0 ) {
					// Example: "a b" yields "a", " ", "b", while two spaces in a row leave an
					// empty piece between two space pieces.
					int i = text.indexOf( ' ' );
					if( i != -1 ) {
						String s = text.substring( 0, i );
						lines.addElement( s );
						lines.addElement( " " );
						text = text.substring( i+1 );
					} else {
						lines.addElement( text );
						text = "";
					}
				}
			}
		}
		// Keeps at least one piece, so even empty text gives a segment.
		if( lines.size() == 0 ) {
			lines.addElement( "" );
		}
	}

	/**
	 * Joins leading pieces while the joined width stays within availWidth, and places them as one
	 * segment. Returns true when it stopped because the next piece did not fit.
	 */
	public boolean handle( int availWidth, int areaWidth, RichTextFlow flow ) {
		if( this.disposed ) {
			return false;
		}
		this.enabled = true;
		String text = null;

		boolean newline = false;

		Font localFont = Font.getDefaultFont();

		while( lines.size() > 0 ) {
			String line = null;
			if( text == null ) {
				line = (String) this.lines.elementAt(0);
			} else {
				line = new StringBuffer().append(text).append((String) lines.elementAt(0)).toString();
			}

			int textWidth = 0;
			if( font != null ) {
				textWidth = font.layout(line).getMaxWidth();
			} else {
				// Without a bitmap font the device font measures the text.
				textWidth = localFont.stringWidth( line );
			}

			// Only when the full area width is on offer and even the first piece is too wide is
			// that piece placed anyway, overflowing.
			if( text == null && availWidth == areaWidth && textWidth > availWidth ) {
				// stop at first line without measuring, or we will never paint it..
				text = line;
				lines.removeElementAt( 0 );
				break;
			}

			if( textWidth > availWidth ) {
				newline = true;
				break;
			}

			text = line;
			lines.removeElementAt( 0 );

		}

		if( text != null ) {
			if( font!=null )
				flow.layoutBox( new TextSegment( this, this, this.attributes, text, font ) );
			else
			flow.layoutBox( new TextSegment( this, this, this.attributes, text, localFont ) );	
		}

		// Pieces left over queue this item again so the flow can go on with the rest.
		if( lines.size() > 0 ) {
			flow.queueItem( this );
		}

		return newline;

	}

	public void disable() {
		super.disable();
		this.wrapLines(text);
	}

	/**
	 * The copy shares text and font and rebuilds its pieces through disable; attributes and
	 * masking flags are not copied.
	 */
	public Component copy() {
		WrappedTextItem item = new WrappedTextItem();
		item.text = text;
		item.cursor=cursor;
		item.lines = null;
		item.font = font;
		item.fontName=fontName;
		item.linePadding = linePadding;
		item.disable();
		return item;
	}

	/**
	 * offset runs from 0 to the length; the pieces are not rebuilt here.
	 */
	public void insertChar( char c, int offset ) {
		text = new StringBuffer()
		.append(text.substring(0,offset))
		.append(c)
		.append(text.substring(offset)).toString();
	}

	/**
	 * Removes the character before offset, so offset must be at least 1.
	 */
	public void deleteChar( int offset ) {
		text = new StringBuffer()
		.append(text.substring(0,offset-1))
		.append(text.substring(offset)).toString();
	}

	/**
	 * Keeps the text before offset here and returns a new item for the rest, built with the same
	 * attributes table and font name.
	 */
	public Editable split( int offset ) {
		String t = text;
		text = text.substring(0,offset);
		return new WrappedTextItem(this.attributes, t.substring( offset ), this.fontName);
	}

	public boolean accept( TextMatcher matcher ) {
		return matcher.matches( text );
	}

	public boolean isEditable() {
		return true;
	}

	public String toString() {
		return text;
	}

	public void setMasking( boolean masked, boolean showLastChar ) {
		this.masked = masked;
		this.showLastChar = showLastChar;
	}

	/**
	 * Marks the item disposed, after which wrapLines and handle do nothing.
	 */
	public void clearAttributes() {
		this.disposed = true;
		super.clearAttributes();
		this.font = null;
		this.fontName = null;
		this.text = null;
		this.lines.removeAllElements();
	}

}
