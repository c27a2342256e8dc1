/*
 * Paints a background as an optional solid fill followed by an image that is loaded lazily on the
 * first paint through StyleRegistry.loadImage and placed by a Graphics anchor layout plus fixed
 * offsets. The imageLoaded flag is shared by the three methods: paint loads only while it is
 * false, setImage supplies an image directly, and reset clears the image so the next paint reloads
 * it from the URL.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBackground extends Background {
	private Image image;
	private int backgroundColor;
	private boolean imageLoaded;
	private String imageUrl;
	private int layout;
	private boolean centered;
	private int offsetX;
	private int offsetY;
	/**
	 * Creates a new image background
	 * 
	 * @param color
	 *            an optional background color or -1
	 * @param imageUrl
	 *            the URL of the image
	 * @param imageLayout
	 *            the layout of the image, i.e.
	 *            Graphics.LEFT|Graphics.VCENTER, Graphics.RIGHT|Graphics.BOTTOM,
	 *            etc.
	 * @param offsetX
	 *            the offset in horizontal direction
	 * @param offsetY
	 *            the offset in vertical direction
	 */
	public ImageBackground(int color, String imageUrl, int imageLayout,
			int offsetX, int offsetY) {
		super();
		this.backgroundColor = color;
		this.imageUrl = imageUrl;
		this.layout = imageLayout;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		// Only the exact combination HCENTER|VCENTER takes the centred path in paint; any other
		// layout, even one that includes both bits plus more, goes through the per-axis branch.
		this.centered = imageLayout == (Graphics.HCENTER | Graphics.VCENTER);
	}

	public void paint(int x, int y, int width, int height, Graphics g) {
		if (!this.imageLoaded) {
			try {
				this.image = StyleRegistry.loadImage(this.imageUrl, this,
						false);
			} catch (IOException e) {
				Log.log("error", "de.enough.polish.ui.backgrounds.ImageBackground", 167, "unable to load image [" + this.imageUrl + "]", e);
			}
			// The flag is set even when loading failed, so a missing image is not retried on every
			// paint; image stays null and only the fill is drawn.
			this.imageLoaded = true;
		}
		// A colour of -1 means no fill, so whatever lies beneath shows through.
		if (this.backgroundColor != -1) {
			g.setColor(this.backgroundColor);
			g.fillRect(x, y, width, height);
		}
		x += this.offsetX;
		y += this.offsetY;
		
		if (this.image != null) 
		{
			if (this.centered)
			{
				// x and y already include the offsets, so the centre shifts with them, e.g. x=0,
				// width=100, offsetX=5 gives centerX=55.
				int centerX = x+width / 2;
				int centerY = y+height / 2;
				g.drawImage(this.image, centerX, centerY, (Graphics.VCENTER | Graphics.HCENTER));
			}
			else 
			{
				// The anchor point is moved to the side the layout anchors on, e.g. RIGHT puts it
				// at x+width so drawImage aligns the image's right edge with the area's right
				// edge.
				if ((this.layout & Graphics.HCENTER) == Graphics.HCENTER) {
					x += width / 2;
				}
				else if ((this.layout & Graphics.RIGHT) == Graphics.RIGHT) {
					x += width;
				}
				if ((this.layout & Graphics.VCENTER) == Graphics.VCENTER) {
					y += height / 2;
				}
				else if ((this.layout & Graphics.BOTTOM) == Graphics.BOTTOM) {
					y += height;
				}
				g.drawImage(this.image, x, y, this.layout);
			}
		}
	}

	public void setImage(Image image) {
		this.image = image;
		// A null image leaves imageLoaded false, so the next paint falls back to loading from the
		// URL.
		this.imageLoaded = (image != null);
	}

	public void reset() {
		// Without a URL the image could not be reloaded, so an image given through setImage is
		// kept.
		if (this.imageUrl != null) {
			this.imageLoaded = false;
			this.image = null;
		}
	}

	public ImageBackground() {
	}

}
