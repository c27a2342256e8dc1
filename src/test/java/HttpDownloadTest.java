import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * SceneLoader -> Downloader -> HttpConnectionManager -> HttpTransport2 against the content server
 * stand-in on a free localhost port.
 */
public class HttpDownloadTest {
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

		public void onLoadFailed(Scene s, String options) {
		}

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
		ChecksumCache.getInstance().remove("/hello.xml");
		Loaded page = new Loaded();
		new SceneLoader().loadScene("/hello.xml", null, null, (byte) 0, 0L, page, M2Active.getInstance(), null, false);
		assertEquals(1, ((MixScene) page.await().scene).items.size());
		assertTrue(ChecksumCache.getInstance().load("/hello.xml") != null);

		Loaded posted = new Loaded();
		new SceneLoader().loadScene("/send.jsp", "a=1", null, (byte) 0, 0L, posted, M2Active.getInstance(), null, false);
		// the echo of the post: the field and the session cookie
		assertEquals(2, ((MixScene) posted.await().scene).items.size());
	}
}
