import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Test helper: sets up MicroEmulator's headless device once, so that record stores, Images and Fonts
 * work on the plain JVM as they do in the running MIDlet; the MIDlet, a scene document readied for
 * showing, the content server stand-in and the wait for a callback that the tests share.
 */
public class MidpHost {
	private static boolean started;

	public static synchronized void start() {
		if (!started) {
			// Set before the emulator starts so that no window is opened.
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[0]);
			started = true;
		}
	}

	/** The MIDlet the scenes talk to, made if none is there yet. */
	public static M2Active app() {
		start();
		// An existing MIDlet is reused; a new one is made only when there is none.
		if (M2Active.getInstance() == null)
			new M2Active();
		return M2Active.getInstance();
	}

	/** A scene document parsed as SceneLoader does and readied as M2Active does before it shows it. */
	public static Scene ready(String doc) throws Exception {
		app();
		Scene scene = new SceneLoader().parseScene(doc);
		// onParsed(null) is how M2Active readies a scene before it shows it; the assert requires
		// the scene to be still pending afterwards.
		scene.onParsed(null);
		assertTrue(scene.isPending());
		return scene;
	}

	/** Starts the content server stand-in on a free port, logging to a temp file. */
	public static ContentServer serve(File contentDir) throws IOException {
		return serve(contentDir, File.createTempFile("contentlog", ".txt"));
	}

	/**
	 * Starts the content server stand-in on a free port and points the settings AppConfig.load takes
	 * from the descriptor at it.
	 */
	public static ContentServer serve(File contentDir, File logFile) throws IOException {
		start();
		// Port 0 lets the system pick a free port; getPort reports the one actually bound.
		ContentServer server = new ContentServer(0, contentDir, logFile);
		server.start();
		// This can only be set after start, once the real port is known.
		AppConfig.getInstance().baseUrl = "http://127.0.0.1:" + server.getPort();
		AppConfig.getInstance().contentUrl = ContentServer.CONTENT;
		return server;
	}

	/** Waits on lock, which its callbacks notify, until done holds; fails after 10 s. */
	public static void await(Object lock, BooleanSupplier done) throws InterruptedException {
		// wait releases the lock so that the callbacks, synchronized on the same object, can run.
		// done is checked while the lock is held, so a notify cannot be missed, and the 100 ms cap
		// keeps the deadline checked.
		synchronized (lock) {
			long end = System.currentTimeMillis() + 10000;
			while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
				lock.wait(100);
			}
			assertTrue("no callback", done.getAsBoolean());
		}
	}

	/**
	 * As a @ClassRule: the content server stand-in over stubs/content, started with a new MIDlet
	 * before the test class and stopped after it.
	 */
	public static class Content extends ExternalResource {
		private ContentServer server;

		protected void before() throws IOException {
			server = serve(new File("stubs/content"));
			// Made after serve, which has already set AppConfig's URLs.
			new M2Active();
		}

		protected void after() {
			server.stop();
		}
	}
}
