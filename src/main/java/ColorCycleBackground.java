import javax.microedition.lcdui.Graphics;

/**
 * Background filling one solid color that steps through a color array each time advance is called.
 */
public class ColorCycleBackground extends Background {
	private int color;
	private int[] colors;
	private int index;
	private boolean loop;
	private boolean pingPong;
	private boolean forward;
	private boolean finished;
	
	/**
	 * Creates a new color cycle background
	 * 
	 * @param colors
	 *            the colors which should be cycled through
	 * @param loop
	 *            specifies if the cycling should continue for ever
	 * @param pingPong
	 *            specifies if the cycling should turn at the end from
	 *            cycling forward to backward
	 */
	public ColorCycleBackground(int[] colors, boolean loop, boolean pingPong) {
		super();
		forward = true;
		// colors must hold at least one entry; an empty array throws here.
		this.color = colors[0];
		this.colors = colors;
		this.loop = loop;
		this.pingPong = pingPong;
	}

	public void paint(int x, int y, int width, int height, Graphics g) {
		g.setColor(this.color);
		// The extra pixel makes fillRect cover the same area a drawRect of width by height would
		// outline.
		g.fillRect(x, y, width + 1, height + 1);
	}

	public boolean advance() {
		if (this.finished) {
			return false;
		}

		if (this.pingPong) {
			if (this.forward) {
				this.index++;
				// With pingPong, three colors run as indexes 1,2,2,1,0, then 0 again when looping.
				if (this.index == this.colors.length) {
					this.index--;
					this.forward = false;
				}
			}
			else {
				this.index--;
				// When not looping, the sequence ends on index 0 and later calls return false.
				if (this.index == -1) {
					this.index = 0;
					if (this.loop) {
						this.forward = true;
					}
					else {
						this.finished = true;
					}
				}
			}
		}
		else {
			this.index++;
			if (this.index == this.colors.length) {
				if (this.loop) {
					this.index = 0;
				}
				else {
					// Stops on the last color; finished makes every later call return false.
					this.index--;
					this.finished = true;
				}
			}
		}
		this.color = this.colors[this.index];
		return true;

	}

	public ColorCycleBackground() {
	}
}
