import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * SceneLoader -> Downloader -> HttpConnectionManager -> DirectHttpTransport against the content server
 * stand-in on a free localhost port.
 */
public class HttpDownloadTest {
	/**
	 * The rule starts the content server over stubs/content and a new M2Active before the first
	 * test, and stops the server after the last one.
	 */
	@ClassRule
	public static final MidpHost.Content content = new MidpHost.Content();

	/** Records what SceneLoader reports. */
	static class Loaded implements ResponseHandler {
		Scene scene;
		boolean done;

		public synchronized void onLoaded(Scene s, String options) {
			scene = s;
			done = true;
			notifyAll();
		}

		/**
		 * This does not set done, so await returns only after onLoaded or onErrorCode.
		 */
		public void onSceneReady(Scene s, String options) {
		}

		/**
		 * An error also ends the wait, with scene left null, so a failed load shows up as a
		 * NullPointerException in the test rather than a ten second timeout.
		 */
		public synchronized void onErrorCode(int code, String options) {
			done = true;
			notifyAll();
		}

		Loaded await() throws InterruptedException {
			MidpHost.await(this, () -> done);
			return this;
		}
	}

	@Test
	public void pageIsDownloadedAndStoredAndAFormIsPosted() throws Exception {
		// Drops any stored copy so that the load goes to the server and the check after it proves
		// that this run stored the page.
		ChecksumCache.getInstance().remove("/hello.xml");
		Loaded page = new Loaded();
		new SceneLoader().loadScene("/hello.xml", null, null, (byte) 0, 0L, page, M2Active.getInstance(), null, false);
		assertEquals(1, ((MixScene) page.await().scene).items.size());
		assertTrue(ChecksumCache.getInstance().load("/hello.xml") != null);

		Loaded posted = new Loaded();
		new SceneLoader().loadScene("/send.jsp", "a=1", null, (byte) 0, 0L, posted, M2Active.getInstance(), null, false);
		// the echo of the post: the field and both cookies, the session and hello.xml's own,
		// whose Expires and Path are not sent back
		assertEquals(3, ((MixScene) posted.await().scene).items.size());
	}

	@Test
	public void aBrokenBodyOrListenerFailsOnlyItsOwnRequest() throws Exception {
		// a server that closes the body before its Content-Length: a transport error, not a page
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Serves one connection only: it sends 5 of the promised 100 body bytes, and
		// try-with-resources then closes the socket.
		new Thread(() -> {
			try (Socket s = server.accept()) {
				s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\n<?xml".getBytes());
			} catch (IOException e) {
			}
		}).start();
		ProgressGaugeTest.Done cut = new ProgressGaugeTest.Done();
		new Downloader().download("http://127.0.0.1:" + server.getLocalPort() + "/", 0L, cut, (ProgressGauge) null);
		assertEquals(601, cut.await().error);
		server.close();

		// a listener that throws leaves the queue going
		new Downloader().download(ContentServer.CONTENT + "/hello.xml", 0L, new ProgressGaugeTest.Done() {
			public void onResponse(FormState formstate, String s, String info) {
				throw new RuntimeException("listener fault");
			}
		}, (ProgressGauge) null);
		// This download gets a response only if the throwing listener before it left the
		// Downloader queue running.
		ProgressGaugeTest.Done next = new ProgressGaugeTest.Done();
		new Downloader().download(ContentServer.CONTENT + "/hello.xml", 0L, next, (ProgressGauge) null);
		assertTrue(next.await().response != null);
	}
}
