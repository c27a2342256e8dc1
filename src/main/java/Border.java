import javax.microedition.lcdui.Graphics;

/**
 * Draws the edge of an item; a style holds it as its border. The layout reserves thickness
 * pixels on each side.
 */
public abstract class Border {
	/**
	 * The same amount on all four sides; a thickness of 2 takes 4 pixels of width and 4 of height.
	 */
	public int thickness;

	/** Paints the border inside the given area. */
	public abstract void paint(int x, int y, int width, int height, Graphics g);
}
