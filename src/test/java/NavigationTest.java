import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The app's navigation as M2Active and Scene join it, against the content server stand-in: the
 * history, the error-code mapping and the command dispatch.
 */
public class NavigationTest {
	private static final String SERVER_PROBLEM = "There seems to be a server-problem. Our excuses for this inconvenience.";
	private static final String NO_INTERNET = "To use the program a working internet-connection is needed.";
	private static ContentServer server;
	private static File dir;
	private static App app;

	/** The MIDlet; fatal alerts and the exit are recorded instead of ending the run. */
	static class App extends M2Active {
		final Vector shown = new Vector();
		Scene loaded;

		/**
		 * super is not called, so no fatal screen is shown and the MIDlet does not exit during the
		 * run.
		 */
		public void showFatalError(String message, boolean exit) {
			shown.addElement("fatal:" + message);
		}

		public void showErrorMessage(String message) {
			super.showErrorMessage(message);
			shown.addElement("alert:" + message);
		}

		public void showNewVersion() {
			super.showNewVersion();
			shown.addElement("upgrade");
		}

		/**
		 * Recorded instead of ending the MIDlet, so later tests keep running.
		 */
		public void destroyApp(boolean unconditional) {
			shown.addElement("exit");
		}

		/**
		 * Set before super, so a test sees the scene before the show task has run.
		 */
		public void onLoaded(Scene scene, String url) {
			loaded = scene;
			super.onLoaded(scene, url);
		}
	}

	private static String page(String title, String extra) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mixscene><title>" + title + "</title><mixitems>"
				+ extra + "</mixitems><commands>"
				+ "<command><text>Back</text><url>cmd://BACK</url><prio>0</prio></command>"
				+ "<command><text>Exit</text><url>cmd://EXIT</url><prio>1</prio><confirm/></command></commands>"
				+ "<keymap><key1>cmd://BACK</key1></keymap></mixscene>";
	}

	private static String item(int idx) {
		return "<textitem><idx>" + idx + "</idx><line><text>line " + idx + "</text></line></textitem>";
	}

	private static void write(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
	}

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("nav").toFile();
		for (String name : new String[] { "a", "b", "c", "start" }) {
			write(name + ".xml", page(name, item(1)));
		}
		// The page moves on to /a.xml 300 ms after it is shown.
		write("timed.xml", page("timed", item(1)).replace("</mixitems>", "</mixitems><timeout>300</timeout><timednext>/a.xml</timednext>"));
		// A timeout with no timednext: the page must stay and show no error.
		write("notnext.xml", page("notnext", item(1)).replace("</mixitems>", "</mixitems><timeout>50</timeout>"));
		write("nohist.xml", page("nohist", item(1)));
		// This page is served with x-m2active-history: false, so it is kept in the history only as
		// a marker that BACK skips.
		write("nohist.xml.headers", "x-m2active-history: false\n");
		// Each of these pages answers with the status in its .status file.
		write("broken.jsp.status", "500");
		write("old.jsp.status", "409");
		server = MidpHost.serve(dir);
		AppConfig c = AppConfig.getInstance();
		c.splashUrl = "/start.xml";
		c.fallbackUrl = c.baseUrl + "/wap";
		c.platformRequestHttp = "false";
		c.platformRequestTel = "false";
		app = new App();
		// Emptied so no page from an earlier run is served from the page cache.
		ChecksumCache.getInstance().reset();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static Object field(String name) throws Exception {
		// currentScene, currentUrl and started are private to M2Active and read through
		// reflection.
		Field f = M2Active.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(app);
	}

	private static Scene current() throws Exception {
		return (Scene) field("currentScene");
	}

	private static void awaitUrl(String url) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!url.equals(field("currentUrl")) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(url, field("currentUrl"));
	}

	private static Scene awaitNewScene(Scene old) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (current() == old && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertNotSame(old, current());
		return current();
	}

	private static void awaitShown(String what) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!app.shown.contains(what) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(app.shown.toString(), app.shown.contains(what));
	}

	private static void go(String url) throws Exception {
		app.loadUrl(url);
		awaitUrl(url);
	}

	private static ContentCommand command(Scene scene, String url) {
		for (int i = 0; i < scene.commandList.size(); i++) {
			ContentCommand c = (ContentCommand) scene.commandList.elementAt(i);
			if (c.getText().equals(url)) {
				return c;
			}
		}
		throw new AssertionError("no command " + url);
	}

	@Test
	public void backReturnsThroughTheHistorySkippingPostsAndRepeats() throws Exception {
		go("/a.xml");
		go("/b.xml");
		// A second visit to the same URL in a row must not add a second history step.
		go("/b.xml");
		go("/c.xml");
		// a page sent with x-m2active-history: false and a post are kept as "empty" markers, which BACK skips
		go("/nohist.xml");
		// A post with body x=1; BACK must skip it like the no-history page.
		app.loadScene("/form", "x=1", null, (byte) 0, true, null);
		awaitUrl("/form");
		app.handleCommand("BACK");
		awaitUrl("/c.xml");
		// b was visited twice in a row but is one step back
		app.handleCommand("BACK");
		awaitUrl("/b.xml");
		app.handleCommand("BACK");
		awaitUrl("/a.xml");
	}

	@Test
	public void errorCodesMapToAlertsPromptFallbackAndFatalScreens() throws Exception {
		go("/a.xml");
		Scene a = current();
		app.shown.removeAllElements();
		// a 500 on a page: the server-error alert, whose OK loads the page again
		app.loadUrl("/broken.jsp");
		awaitShown("alert:" + SERVER_PROBLEM);
		// a pause and resume while the alert shows leaves the page under it unpaused
		Field started = M2Active.class.getDeclaredField("started");
		started.setAccessible(true);
		// With started set, the startApp below is a resume after pauseApp, not a first start.
		started.set(app, true);
		app.pauseApp();
		app.startApp();
		assertFalse(a.paused);
		// OK on the server-error alert loads the page under it again.
		app.commandAction(AlertScreen.closeCommand, null);
		awaitNewScene(a);
		assertEquals("/a.xml", field("currentUrl"));
		// a 409: the upgrade prompt
		app.loadUrl("/old.jsp");
		awaitShown("upgrade");

		// Each code is matched by index to the message it must show.
		int[] codes = { 403, 600, 606, 602, 604, 605, 302 };
		String[] shown = { "fatal:User is blocked. Contact Acme for more information.", "fatal:" + NO_INTERNET,
				"fatal:" + NO_INTERNET, "fatal:The program needs to exit due to an internal error. ",
				"alert:This content is not supported by your mobile.", "alert:HTTP has been disabled",
				"alert:" + SERVER_PROBLEM };
		for (int i = 0; i < codes.length; i++) {
			app.shown.removeAllElements();
			app.onErrorCode(codes[i], "/x.xml");
			awaitShown(shown[i]);
		}
		// 601: the WAP fallback, here the bundled /nojava.xml
		app.onErrorCode(601, "/x.xml");
		awaitUrl("/nojava.xml");
		// a server error on the splash page cannot be retried
		go(AppConfig.getInstance().splashUrl);
		app.shown.removeAllElements();
		// The splash page has no page under it to go back to, so a 500 on it is fatal.
		app.onErrorCode(500, AppConfig.getInstance().splashUrl);
		awaitShown("fatal:" + SERVER_PROBLEM);
	}

	@Test
	public void commandsKeysAndTimersActOnce() throws Exception {
		go("/a.xml");
		go("/b.xml");
		go("/c.xml");
		Scene c = current();
		c.commandAction(command(c, "cmd://BACK"), null);
		awaitUrl("/b.xml");
		// Still /b.xml after 300 ms: the command acted once, not twice.
		Thread.sleep(300);
		assertEquals("/b.xml", field("currentUrl"));
		// a keymap entry runs its cmd:// command
		current().handleKey(Canvas.KEY_NUM1, 0);
		awaitUrl("/a.xml");

		// a second plain visit comes from the page cache, RELOAD fetches again
		write("r.xml", page("r", item(1)));
		go("/r.xml");
		// The file changes on disk, but a plain load must still show the one-item copy from the
		// page cache.
		write("r.xml", page("r", item(1) + item(2)));
		Scene before = current();
		app.loadUrl("/r.xml");
		assertEquals(1, ((MixScene) awaitNewScene(before)).items.size());
		before = current();
		app.handleCommand("RELOAD");
		assertEquals(2, ((MixScene) awaitNewScene(before)).items.size());

		// a timed page moves on; a timeout without a next URL stays put without an error
		go("/timed.xml");
		awaitUrl("/a.xml");
		app.shown.removeAllElements();
		go("/notnext.xml");
		// Waits well past the 50 ms timeout before checking nothing moved.
		Thread.sleep(300);
		assertEquals("/notnext.xml", field("currentUrl"));
		assertTrue(app.shown.toString(), app.shown.isEmpty());
	}

	@Test
	public void sceneReadyBeforeItsShowTaskRunsIsShownNotDisposed() throws Exception {
		go("/a.xml");
		final boolean[] open = { false };
		app.loaded = null;
		app.loadUrl("/b.xml");
		// holds the queue after the load task, so the task that shows the scene waits behind it
		app.getTaskQueue().enqueue(new Task() {
			public void run() {
				synchronized (open) {
					while (!open[0]) {
						try {
							open.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		});
		long end = System.currentTimeMillis() + 10000;
		while (app.loaded == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Scene b = app.loaded;
		// the scene reports ready (as an image thread does) while the load is still in progress
		app.onSceneReady(b, "/b.xml");
		synchronized (open) {
			open[0] = true;
			open.notifyAll();
		}
		awaitUrl("/b.xml");
		assertSame(b, current());
		assertFalse(b.disposed);
	}
}
