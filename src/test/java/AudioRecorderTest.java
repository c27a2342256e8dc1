import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The voice recorder item (AudioRecordItem) driven by its keys, recording from capture://audio and
 * playing back through Manager, as in a mixscene's <audiorecorder>.
 */
public class AudioRecorderTest {
	/**
	 * These must equal AudioRecordItem's state values for the assertions to hold; 2 is not used
	 * here.
	 */
	private static final int READY = 0, RECORDED = 1, PLAYING = 3, RECORDING = 4;

	@BeforeClass
	public static void host() {
		MidpHost.start();
	}

	private static int state(AudioRecordItem item) throws Exception {
		Field f = AudioRecordItem.class.getDeclaredField("state");
		f.setAccessible(true);
		return f.getInt(item);
	}

	private static boolean key(AudioRecordItem item, int gameAction) {
		return item.handleKeyEvent(0, gameAction);
	}

	private static AudioRecordItem focused() throws Exception {
		AudioRecordItem item = new AudioRecordItem(null, "voice", StyleRegistry.audioRecorderStyle);
		item.handleInput(0, 240, 36, new int[4]);
		assertEquals(READY, state(item));
		return item;
	}

	@Test
	public void recordsStopsPlaysBackAndRecordsAgain() throws Exception {
		AudioRecordItem item = focused();
		assertTrue(key(item, Canvas.FIRE));
		assertEquals(RECORDING, state(item));
		// Records for a while so the take holds audio data.
		Thread.sleep(300);
		assertTrue(key(item, Canvas.FIRE));
		assertEquals(RECORDED, state(item));
		byte[] take = item.getData();
		// An AMR file starts with the "#!AMR\n" header.
		assertEquals("#!AMR\n", new String(take, 0, 6, "ISO-8859-1"));
		assertEquals("voice", item.getName());

		// FIRE plays the take; at its end the item is back in "recorded"
		assertTrue(key(item, Canvas.FIRE));
		assertEquals(PLAYING, state(item));
		// Waits the length of the take plus a margin, so playback has ended before the check.
		Thread.sleep(300 + 500);
		assertEquals(RECORDED, state(item));

		// LEFT re-arms; a longer recording gives more bytes, and FIRE stops a playback early
		assertTrue(key(item, Canvas.LEFT));
		assertTrue(key(item, Canvas.FIRE));
		Thread.sleep(700);
		assertTrue(key(item, Canvas.FIRE));
		// 700 ms of recording against 300 ms must give more than 10 extra bytes.
		assertTrue(item.getData().length > take.length + 10);
		// The first FIRE starts playback, the second stops it early and goes back to "recorded".
		assertTrue(key(item, Canvas.FIRE));
		assertTrue(key(item, Canvas.FIRE));
		assertEquals(RECORDED, state(item));
		item.release();
	}

	@Test
	public void stoppingBeforeRecordingLeavesNothingToPlay() throws Exception {
		AudioRecordItem item = focused();
		// DOWN in the ready state goes to "recorded" without a recording
		assertTrue(key(item, Canvas.DOWN));
		assertEquals(RECORDED, state(item));
		assertTrue(key(item, Canvas.FIRE));
		assertEquals(RECORDED, state(item));
		assertEquals(0, item.getData().length);
		// With nothing recorded, RIGHT is not consumed.
		assertFalse(key(item, Canvas.RIGHT));
	}
}
