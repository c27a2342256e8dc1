import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * An implicitlistscene document loaded through SceneLoader shows an ItemList whose rows switch
 * between their not-selected and selected images as the selection moves.
 */
public class ImplicitListSceneTest {
	/**
	 * Three rows: the third has neither a url nor a command.
	 */
	private static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<implicitlistscene><type>menu</type><title>Main</title>"
			+ "<implicitlistitem><line><text>Photos</text></line><url>/photos.xml</url>"
			+ "<notselimg>/photo.png</notselimg><selimg>/info.png</selimg></implicitlistitem>"
			+ "<implicitlistitem><line><text>Wait</text></line><command><url>/wait.xml</url><text>Go</text></command>"
			+ "<notselimg>/audio.png</notselimg><selimg sprite=\"true\" interval=\"200\" frames=\"3\">/sprite.png</selimg></implicitlistitem>"
			+ "<implicitlistitem><line><text>no action</text></line></implicitlistitem>"
			+ "</implicitlistscene>";

	@Test
	public void rowImagesFollowTheSelection() throws Exception {
		Scene scene = MidpHost.ready(DOC);
		assertTrue(scene instanceof ImplicitListScene);
		ItemList list = (ItemList) scene.getScreen();
		assertEquals("Main", list.getTitle());
		// the row without an action is left out
		assertEquals(2, list.items.size());
		ImplicitListItem wait = (ImplicitListItem) list.items.elementAt(1);
		// For a command row, getText gives the command's url, not its text "Go".
		assertEquals("/wait.xml", ((ContentCommand) wait.action).getText());

		// Selects row 0, so it shows its selected image (20 wide) before any layout or key.
		list.showNotify();
		// the first row is selected from the start, before any layout or key
		assertEquals(20, list.getItem(0).icon.getWidth());
		// Painted once so the list is laid out before the key moves the selection.
		list.paint(Image.createImage(240, 320).getGraphics());
		list.keyPressed(list.getKeyCode(Canvas.DOWN));
		// row 0 back to its not-selected photo, row 1 shows its strip, one of three frames
		assertEquals(16, list.getItem(0).icon.getWidth());
		// A sprite row shows no icon: sprite.png is 90 high in 3 frames, so each frame is 30 high.
		assertNull(list.getItem(1).icon);
		assertEquals(30, list.getItem(1).sprite.getHeight());
		list.keyPressed(list.getKeyCode(Canvas.UP));
		assertEquals(20, list.getItem(0).icon.getWidth());
		assertEquals(16, list.getItem(1).icon.getWidth());
		scene.dispose();
	}
}
