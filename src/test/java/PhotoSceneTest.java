/*
 * Parses photoscene documents with SceneLoader and checks what onParsed builds from them. The
 * first test checks the timed next URL, the PhotoView title, the background colour and the photo
 * drawn at the centre of the screen, and that disposing a photo whose commands include a separator
 * does not throw. The second test checks that a timeout without a next page makes onParsed fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A photoscene document loaded through SceneLoader shows its photo on its colour, under its title
 * and message, and goes on to its timed next page.
 */
public class PhotoSceneTest {
	private static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<photoscene><img>/photo.png</img><title>Beach</title><message>At noon</message>"
			+ "<bgcolor>336699</bgcolor><animation><sprite>/connecting.png</sprite><frames>1</frames></animation>"
			+ "<timeout>3000</timeout><timednext>/next.xml</timednext></photoscene>";

	@BeforeClass
	public static void host() {
		MidpHost.app();
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void photoIsPaintedOnTheSceneColour() throws Exception {
		Scene scene = new SceneLoader().parseScene(DOC);
		assertTrue(scene instanceof PhotoScene);
		// a local photo and strip: ready at once
		scene.onParsed(null);
		// Right after onParsed the scene still reports pending, and the timednext value is kept as
		// given.
		assertTrue(scene.isPending());
		assertEquals("/next.xml", scene.timedNextUrl);
		PhotoView view = (PhotoView) scene.getScreen();
		assertEquals("Beach", view.getTitle());

		Image screen = Image.createImage(view.getWidth(), view.getHeight());
		view.paint(screen.getGraphics());
		// The bgcolor is read as hex RGB, so 336699 gives 0x336699 at a point five pixels in from
		// the bottom-left corner, away from the photo.
		assertEquals(0x336699, pixel(screen, 5, view.getHeight() - 5));
		Image photo = Image.createImage("/photo.png");
		// The screen's centre pixel must equal the photo's own pixel at 8,8.
		assertEquals(pixel(photo, 8, 8), pixel(screen, view.getWidth() / 2, view.getHeight() / 2));
		scene.dispose();

		// leaving a photo whose commands hold a separator
		scene = new SceneLoader().parseScene("<photoscene><img>/photo.png</img><commands><command><text>Back</text>"
				+ "<url>cmd://BACK</url><prio>0</prio></command><separator><prio>1</prio></separator></commands></photoscene>");
		scene.onParsed(null);
		// Only the absence of an exception is checked when the separator is parsed and disposed.
		scene.dispose();
	}

	@Test
	public void timeoutWithoutTimedNextIsRejected() throws Exception {
		Scene scene = new SceneLoader().parseScene("<photoscene><img>/photo.png</img><timeout>3000</timeout></photoscene>");
		try {
			// Parsing succeeds; the check that a timeout needs a timednext runs in onParsed, which
			// throws ProcessException before fail is reached.
			scene.onParsed(null);
			fail("a timeout needs a timednext");
		} catch (ProcessException e) {
			assertEquals("Invalid photoscene", e.getMessage());
		}
	}
}
