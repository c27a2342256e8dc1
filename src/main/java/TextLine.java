/*
 * A laid-out line of text produced by DateTextBlock, drawn either with the device Font or with a
 * bitmap ImageTextLayout. Each constructor takes the line's width and height from the font it is
 * given. The line counts as a single unit, so getColumnX gives only its left or right edge, and
 * its focus follows the owner's selected flag.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLine extends LayoutBox {
  public Font font;
  public String text;
  public ImageTextLayout glyphs;

  // back reference
  private final DateTextBlock owner;


  public TextLine(DateTextBlock owner, Component parent,
      Hashtable properties, String text, Font drawnFont) {
    super(parent);
    this.owner = owner;

    this.attributes = properties;
    this.text = text;

    this.font = drawnFont;
    // Width is the pixel width of the whole text in the device font.
    width = drawnFont.charsWidth(text.toCharArray(), 0, text.length());
    height = drawnFont.getHeight();
  }


  public TextLine(DateTextBlock owner, Component parent,
      Hashtable properties, String text, ImageTextLayout drawnFont) {
    super(parent);
    this.owner = owner;
    this.text = text;
    this.attributes = properties;
    this.glyphs = drawnFont;

    this.width = glyphs.getMaxWidth();
    this.height = glyphs.getTotalHeight();
  }


  public boolean isActive() {
    return false;
  }


  public void paint(Graphics graphics) {
    // the device font is only used without a bitmap font
    if ((text != null) && (glyphs == null)) {
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    if (glyphs != null) {
      glyphs.draw(x, y, graphics);
    }

    super.paint(graphics);
  }


  /**
   * Column 0 is the left edge and any other column is the right edge, matching the length of 1.
   */
  public int getColumnX( int column ) {
    if( column == 0 ) {
      return 0;
    } else{
    return width;
    }
  }


  public int getLength() {
    return 1;
  }


  public boolean isFocused() {
    return owner.selected;
  }
}
