import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Downloader -> HttpConnectionManager -> HttpTransport2 against the content server stand-in on a
 * free localhost port.
 */
public class HttpDownloadTest {
	@ClassRule
	public static final MidpHost.Content content = new MidpHost.Content();

	/** Records the one callback of a download. */
	static class Result implements Cancellable {
		FormState response;
		int error;
		boolean done;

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

		Result await() throws InterruptedException {
			MidpHost.await(this, () -> done);
			return this;
		}

		String body() throws Exception {
			return new String(response.data, "UTF-8");
		}
	}

	/** Records what SceneLoader reports. */
	static class Loaded implements ResponseHandler {
		Scene scene;
		int error = -1;
		boolean done;

		public synchronized void onLoaded(Scene s, String options) {
			scene = s;
			done = true;
			notifyAll();
		}

		public void onLoadFailed(Scene s, String options) {
		}

		public synchronized void onErrorCode(int code, String options) {
			error = code;
			done = true;
			notifyAll();
		}

		Loaded await() throws InterruptedException {
			MidpHost.await(this, () -> done);
			return this;
		}
	}

	private static Result get(String path) throws Exception {
		Result r = new Result();
		new Downloader().download(AppConfig.getInstance().contentUrl + path, 0L, r, (LoadCallback) null);
		return r.await();
	}

	@Test
	public void getReturnsStoredSceneWithItsChecksum() throws Exception {
		Result r = get("/hello.xml");
		byte[] file = Files.readAllBytes(new File("stubs/content/hello.xml").toPath());
		assertEquals(new String(file, "UTF-8"), r.body());
		assertEquals(ContentServer.md5(file), r.response.values.get("x-m2active-checksum"));
	}

	@Test
	public void postOfFormFieldsReturnsSceneNamingThem() throws Exception {
		Result r = new Result();
		new Downloader().download(ContentServer.CONTENT + "/form", "name=Ann&city=Oslo", 0L, r, null);
		String body = r.await().body();
		assertTrue(body, body.indexOf("name = Ann") != -1 && body.indexOf("city = Oslo") != -1);
		assertEquals(null, r.response.values.get("x-m2active-checksum"));

		Hashtable params = new Hashtable();
		params.put("q", "a&b=c d");
		params.put("rec", new ByteCursor("raw".getBytes()));
		r = new Result();
		new Downloader().download(ContentServer.CONTENT + "/form", params, (byte) 1, 0L, r, null);
		body = r.await().body();
		assertTrue(body, body.indexOf("q = a&amp;b=c d") != -1 && body.indexOf("rec = raw") != -1);
	}

	@Test
	public void unknownPathReachesListenerAsErrorCode() throws Exception {
		assertEquals(404, get("/no-such-page.xml").error);
	}

	@Test
	public void formPostToACachedPageIsSent() throws Exception {
		ChecksumCache.getInstance().remove("/hello.xml");
		Loaded first = new Loaded();
		new SceneLoader().loadScene("/hello.xml", null, null, (byte) 0, 0L, first, M2Active.getInstance(), null, false);
		assertEquals(1, ((MixScene) first.await().scene).items.size());
		assertTrue(ChecksumCache.getInstance().load("/hello.xml") != null);

		Loaded posted = new Loaded();
		new SceneLoader().loadScene("/hello.xml", "a=1", null, (byte) 0, 0L, posted, M2Active.getInstance(), null, false);
		// the echo of the post: the field and the two cookies
		assertEquals(3, ((MixScene) posted.await().scene).items.size());
	}
}
