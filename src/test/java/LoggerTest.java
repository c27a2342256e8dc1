/*
 * Starts a ContentServer that writes what it receives to a temp file, points AppConfig's logUrl at
 * its log path, creates the MIDlet and registers a LogBuffer as a Log sink. The tests then log
 * through Log, or load a page that redirects, and poll the temp file until the expected text shows
 * up.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An error logged anywhere through Log reaches LogBuffer (registered as at start-up), which
 * posts its entries to the LogUrl of the content server stand-in.
 */
public class LoggerTest {
	private static ContentServer server;
	private static File logFile;

	@BeforeClass
	public static void startServer() throws Exception {
		logFile = File.createTempFile("uploadlog", ".txt");
		server = MidpHost.serve(new File("stubs/content"), logFile);
		AppConfig.getInstance().logUrl = ContentServer.LOG;
		new M2Active();
		Log.addSink(new LogBuffer());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Rereads the whole file every 100 ms for up to 10 s. It returns the text even when the target
	 * never appears, so a timeout shows up as a failing assertion whose message is the log.
	 */
	private static String uploaded(String text) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		String log = "";
		while (log.indexOf(text) == -1 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			log = new String(Files.readAllBytes(logFile.toPath()), "UTF-8");
		}
		return log;
	}

	@Test
	public void errorLoggedThroughLogIsUploadedWithEarlierEntries() throws Exception {
		Log.log("info", "LoggerTest", 1, "before the error");
		Log.log("error", "LoggerTest", 2, "page failed: ", new java.io.IOException("timeout"));
		String log = uploaded("page failed");
		// The info entry logged before the error must be uploaded along with it.
		assertTrue(log, log.indexOf("before the error") != -1);
		assertTrue(log, log.indexOf("LoggerTest:2 page failed: (java.io.IOException: timeout)") != -1);
	}

	@Test
	public void redirectedPageIsLoggedWithItsLocation() throws Exception {
		new SceneLoader().loadScene("/nav/moved.jsp", null, null, (byte) 0, 0L, new HttpDownloadTest.Loaded(),
				M2Active.getInstance(), null, false);
		String log = uploaded("Location: ");
		assertTrue(log, log.indexOf("Location: /nav/b.xml") != -1);
	}
}
