/**
 * Test helper: sets up MicroEmulator's headless device once, so that record stores, Images and Fonts
 * work on the plain JVM as they do in the running MIDlet.
 */
public class MidpHost {
	private static boolean started;

	public static synchronized void start() {
		if (!started) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[0]);
			started = true;
		}
	}
}
