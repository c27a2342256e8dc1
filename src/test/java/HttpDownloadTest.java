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
}
