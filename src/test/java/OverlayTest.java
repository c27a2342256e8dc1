/*
 * Checks that overlays registered with UpdateScheduler are painted over the current ContentForm,
 * and that an activated modal overlay takes key presses ahead of the registered ones. The host,
 * the MIDlet and one ContentForm made current are set up once for the class. Each test reads a
 * pixel by painting the whole form into an offscreen image. Each test unregisters or deactivates
 * its boxes again, so the next test starts on the plain screen.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UpdateScheduler overlays on the current ContentForm: painted on top of it, and the modal one
 * takes the keys.
 */
public class OverlayTest {

	/** Paints a red square at 10,40 and counts the keys it gets. */
	static class Box implements ScreenElement {
		int keys;

		public void paint(Graphics g) {
			g.setColor(0xff0000);
			g.fillRect(10, 40, 20, 20);
		}

		public void setSize(int width, int height) {
		}

		public boolean animate() {
			return false;
		}

		public boolean keyPressed(Canvas canvas, int keyCode) {
			keys++;
			// Returning true reports the key as consumed; the counter shows which overlay got it.
			return true;
		}

		public boolean keyReleased(Canvas canvas, int keyCode) {
			return false;
		}

		public boolean keyRepeated(Canvas canvas, int keyCode) {
			return false;
		}
	}

	private static ContentForm screen;

	@BeforeClass
	public static void host() {
		MidpHost.start();
		new M2Active();
		screen = new ContentForm("Overlays", null, true);
		Display.getDisplay(M2Active.getInstance()).setCurrent(screen);
	}

	private static int pixelAt(int x, int y) {
		Image image = Image.createImage(screen.getWidth(), screen.getHeight());
		screen.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB gives ARGB, so the alpha byte is masked off before comparing with plain RGB
		// colours.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void registeredOverlayIsPaintedOnTheCurrentScreen() {
		Box box = new Box();
		UpdateScheduler.getInstance().register(box);
		// 15,45 lies inside the square, which spans x 10 to 30 and y 40 to 60, so it reads red
		// only while the box is registered.
		assertEquals(0xff0000, pixelAt(15, 45));
		UpdateScheduler.getInstance().unregister(box);
		assertEquals(0xffffff, pixelAt(15, 45));
	}

	@Test
	public void modalOverlayTakesTheKeysUntilDeactivated() {
		Box overlay = new Box(), modal = new Box();
		UpdateScheduler.getInstance().register(overlay);
		UpdateScheduler.getInstance().activate(modal);
		// While the modal box is active, only it gets the press: the modal count goes 0 to 1 and
		// the registered overlay stays at 0.
		screen.keyPressed(Canvas.KEY_NUM5);
		assertEquals(0, overlay.keys);
		assertEquals(1, modal.keys);
		UpdateScheduler.getInstance().deactivate(modal);
		// After deactivate, the same key reaches the registered overlay, and the modal count stays
		// at 1.
		screen.keyPressed(Canvas.KEY_NUM5);
		assertEquals(1, overlay.keys);
		assertEquals(1, modal.keys);
		UpdateScheduler.getInstance().unregister(overlay);
	}
}
