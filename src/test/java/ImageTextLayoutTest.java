import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Wrapping of bitmap-font text.
 */
public class ImageTextLayoutTest {

	@BeforeClass
	public static void host() {
		MidpHost.start();
	}

	@Test
	public void wordLongerThanTheLineIsBrokenWithinTheLimit() {
		ImageTextLayout t = Bitmap.load("/medium.bmf").layout("abcdefghijkl");
		int full = t.getMaxWidth();
		int limit = full / 2;
		t.layout(limit, limit, 0, Graphics.TOP | Graphics.LEFT);
		assertTrue(t.getMaxWidth() <= limit);
		assertTrue(t.getTotalHeight() > t.getRowHeight());
	}
}
