import javax.microedition.lcdui.Graphics;

/**
 * Paints the area behind an item or screen; a style holds it as its background.
 */
public abstract class Background {
	/** Width of a border drawn by the background itself, 0 for none. */
	public int borderWidth;

	/** Paints the background into the given area. */
	public abstract void paint(int x, int y, int width, int height, Graphics g);

	/** Frees what the background loaded (images); the next paint loads it again. */
	public void reset() {
	}
}
