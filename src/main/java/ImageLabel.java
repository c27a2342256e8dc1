/*
 * Item that shows an image or, when there is none, a single line of text. The text is drawn with
 * the style's font and colour, or through a Bitmap bundle named in the style. setForm() copies the
 * colour, font and bundle name from the style, updateSize() measures the content and loads the
 * bundle, and paintItem() draws it. An image always takes precedence over text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* An item that displays either an image or a text label, optionally rendered
from a bitmap bundle. */
public class ImageLabel extends Item {
	// Image data
	private Image image;
	// Text data
	private String text;
	private int textColor;
	private Font font;
	// Vertical offset applied when drawing the image
	private int verticalOffset;

	/**
	 * The value -1 means no fixed height; any other value replaces the measured height in
	 * updateSize().
	 */
	private int fixedHeight = -1;
	
	private String bundleName = null;
	private Bitmap bundle = null;

	public ImageLabel(String id, Image image, int layout, String text, Style cfg) {
		this(id, image, layout, text, 0, cfg);
	}
	
	public ImageLabel(String id, Image image, int layout, String text, int mode, Style cfg) {
		super(id,layout,mode,cfg);	
		this.image = image;
		this.text = text;
	}

	public Image getImage() {
		return image;
	}
	
	public void setImage(Image img) {
		image = img;
		// A new image triggers a relayout only when the dirty flag is set, and the flag is cleared
		// before the request.
		if (dirty) {
			dirty = false;
			requestLayout();
		}
	}
	
	public void paintItem(int left, int top, int leftBorder, int maxWidth, Graphics g) {
		if (image != null) {
			top += verticalOffset;
			if (anchored) {
				if (centered) {
					// Centres the image in the span from left to maxWidth: for left 10 and
					// maxWidth 110, the image's centre goes at 10 + 100 / 2 = 60.
					g.drawImage(image, left + ((maxWidth - left) / 2), top, Graphics.TOP | Graphics.HCENTER);
				} else if (rightAligned) {
					g.drawImage(image, maxWidth, top, Graphics.TOP | Graphics.RIGHT);
				} else {
					g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);				
			}
		} else if (text != null) {
			if (null == bundle) {
				g.setColor(textColor);
				g.setFont(font);
				g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);				
			} else {
				// After updateSize() has loaded a bundle, the text is drawn through it, and
				// textColor and font are not used.
				bundle.layout(text).draw(left, top, g);
			}
		}
	}
	
	public void updateSize(int firstLineWidth, int lineWidth) {
		if (image != null) {
			height = image.getHeight();
			width = image.getWidth();
		} else if (text != null) {
			if (font == null) {
				// The default font is kept in the field, so a later paint without a bundle uses
				// the same font that was measured.
				font = Font.getDefaultFont();
			}
			height = font.getHeight();
			width = font.stringWidth(text);
		} else {
			height = 0;
			width = 0;
		}
		if (fixedHeight != -1) {
			height = fixedHeight;
		}
		if (bundleName != null) {
			// The bundle is loaded again on every size update while a name is set, and the size is
			// still measured from the font, not from the bundle.
			bundle = Bitmap.load(bundleName);
		}
	}

	public String getTypeName() {
		return "img";
	}
	
	public void setForm(Style cfg) {
		super.setForm(cfg);
		// The text colour comes from the style's text colour provider when set, else its default
		// text colour.
		textColor = cfg.getTextColor();
		font = cfg.font;
		// The string under key 38 becomes the bundle name; it is null when the style has no value
		// for that key.
		bundleName = cfg.getString(38);
	}	
}
