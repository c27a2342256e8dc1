import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The progress gauge a scene hands to a download (Scene.progress): Downloader -> DirectHttpTransport
 * against the content server stand-in fills it as the body arrives.
 */
public class ProgressGaugeTest {
	@ClassRule
	public static final MidpHost.Content content = new MidpHost.Content();

	/** Waits for the one callback of a download, and keeps what it reports. */
	static class Done implements DownloadListener {
		boolean done;
		FormState response;
		int error;

		public synchronized void onResponse(FormState formstate, String s, String info) {
			response = formstate;
			done = true;
			notifyAll();
		}

		public synchronized void onHttpError(int code) {
			error = code;
			done = true;
			notifyAll();
		}

		public void onData(byte[] bs) {
		}

		Done await() throws InterruptedException {
			MidpHost.await(this, () -> done);
			return this;
		}
	}

	/** Paints the gauge 100 pixels wide on white; true for each dark pixel of the bar's middle row. */
	private static boolean[] bar(ProgressGauge gauge) {
		Image image = Image.createImage(100, 40);
		Graphics g = image.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 100, 40);
		gauge.paint(0, 0, 0, 100, g);
		int[] row = new int[100];
		// The middle row of the bar, so the border does not count.
		image.getRGB(row, 0, 100, 0, gauge.offsetY + gauge.height / 2, 100, 1);
		boolean[] dark = new boolean[100];
		for (int i = 0; i < 100; i++) {
			// Only pure black counts as dark.
			dark[i] = (row[i] & 0xFFFFFF) == 0;
		}
		return dark;
	}

	@Test
	public void runsWhileTheLengthIsUnknownAndIsFullWhenTheDownloadEnds() throws Exception {
		// A length of -1 makes the gauge run as an indeterminate bar, which animates.
		ProgressGauge gauge = new ProgressGauge(null, false, -1, 2, StyleRegistry.progressStyle);
		assertTrue(gauge.animate());
		boolean[] running = bar(gauge);
		int x = gauge.offsetX + gauge.width / 2;
		// While the length is unknown, the middle of the bar is not filled.
		assertFalse("a running block is narrower than the bar", running[x]);

		Done done = new Done();
		new Downloader().download(ContentServer.CONTENT + "/hello.xml", 0L, done, gauge);
		done.await();

		assertFalse(gauge.animate());
		boolean[] full = bar(gauge);
		int filled = 0;
		for (int i = 0; i < 100; i++) {
			if (full[i])
				filled++;
		}
		// When the download ends, every pixel across the gauge's width is filled.
		assertEquals(gauge.width, filled);
	}
}
