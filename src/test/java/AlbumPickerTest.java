import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The photo album picker of the editable rich text field: it requests an album page from the
 * content server stand-in and inserts the chosen photo as its id.
 */
public class AlbumPickerTest {
	@ClassRule
	public static final MidpHost.Content content = new MidpHost.Content();

	@Test
	public void photoChosenFromAnAlbumPageIsInsertedAsItsId() throws Exception {
		Vector albums = new Vector();
		albums.addElement(new ResourceRef("Holiday", "/album/holiday?start=%START%&end=%END%", 5));
		SmileyPicker p = new SmileyPicker("Msg", "msg", new Vector(), false, albums, false, false, false, 0, -1, null);
		Canvas canvas = new Canvas() {
			protected void paint(Graphics g) {
			}
		};
		int fire = canvas.getKeyCode(Canvas.FIRE);

		p.commandAction(p.addPhotosCommand, null);
		p.setSize(240, 320);
		p.keyPressed(canvas, fire);
		// the page request is running until the reply from the server is in the grid
		java.lang.reflect.Field loading = SmileyPicker.class.getDeclaredField("loading");
		loading.setAccessible(true);
		long end = System.currentTimeMillis() + 10000;
		while (loading.getBoolean(p) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// the second photo is chosen
		p.keyPressed(canvas, canvas.getKeyCode(Canvas.RIGHT));
		p.keyPressed(canvas, fire);
		assertEquals("holiday/photo2.png", p.getText());
	}
}
