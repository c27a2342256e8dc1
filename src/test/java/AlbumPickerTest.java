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
	/**
	 * One content server for all tests of the class; the album pages are requested from it.
	 */
	@ClassRule
	public static final MidpHost.Content content = new MidpHost.Content();

	private final Canvas canvas = new Canvas() {
		protected void paint(Graphics g) {
		}
	};

	/** Game actions, or key codes where negative. */
	private void keys(SmileyPicker p, int... actions) {
		for (int action : actions)
			p.keyPressed(canvas, action < 0 ? action : canvas.getKeyCode(action));
	}

	/** Waits until the page request has its answer: the picker is loading until then. */
	private static void loaded(SmileyPicker p) throws Exception {
		// Reads the private loading flag through reflection, so renaming that field breaks these
		// tests.
		java.lang.reflect.Field loading = SmileyPicker.class.getDeclaredField("loading");
		loading.setAccessible(true);
		MidpHost.await(p, () -> {
			try {
				return !loading.getBoolean(p);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** The photo menu of a field with these albums, on a screen of this size, its first album opened. */
	private SmileyPicker opened(int width, int height, String... albums) throws Exception {
		Vector refs = new Vector();
		for (String name : albums)
			refs.addElement(new ResourceRef(name, "/album/" + name + "?start=%START%&end=%END%", 5));
		SmileyPicker p = new SmileyPicker("Msg", "msg", new Vector(), false, refs, false, false, false, 0, -1, null);
		// The size is set before the album opens; in the paging test 160 by 160 makes a page of
		// two rows of two photos.
		p.commandAction(p.addPhotosCommand, null);
		p.setSize(width, height);
		keys(p, Canvas.FIRE);
		loaded(p);
		return p;
	}

	@Test
	public void photoChosenFromAnAlbumPageIsInsertedAsItsId() throws Exception {
		SmileyPicker p = opened(240, 320, "holiday");
		// the second photo is chosen
		keys(p, Canvas.RIGHT, Canvas.FIRE);
		// RIGHT moved from the first photo to the second, so its id is inserted.
		assertEquals("holiday/photo2.png", p.getText());
	}

	@Test
	public void pagingBackShowsTheFirstPhotosAgainAndTheAlbumOpenedAgainStartsAtItsFirstPhoto() throws Exception {
		// pages of two rows of two photos
		SmileyPicker p = opened(160, 160, "holiday");
		// past the fourth photo the fifth is loaded, and the first two are dropped
		keys(p, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT);
		// Each page change starts a new request, so the test waits for it before the next keys.
		loaded(p);
		// back before the third photo the first two come back, and the fifth goes
		keys(p, Canvas.LEFT, Canvas.LEFT);
		loaded(p);
		keys(p, Canvas.FIRE);
		assertEquals("holiday/photo3.png", p.getText());

		p.commandAction(p.addPhotosCommand, null);
		p.setSize(160, 160);
		keys(p, Canvas.FIRE);
		loaded(p);
		keys(p, Canvas.FIRE);
		// The second choice is appended after the first, and the reopened album starts again at
		// photo1.
		assertEquals("holiday/photo3.pngholiday/photo1.png", p.getText());
	}

	@Test
	public void aPageThatFailsOrIsLeftWhileLoadingLetsTheNextPageLoad() throws Exception {
		// the server has no such album
		SmileyPicker p = opened(240, 320, "gone", "holiday");
		// back while the page is loading
		keys(p, -7, Canvas.DOWN, Canvas.FIRE, -7);
		// The failed album must not leave the picker loading, or this wait and the next load would
		// never finish.
		loaded(p);
		keys(p, Canvas.FIRE);
		loaded(p);
		keys(p, Canvas.FIRE);
		assertEquals("holiday/photo1.png", p.getText());
	}
}
