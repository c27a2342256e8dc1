/*
 * Checks three ways images arrive: UrlImageLoader fetching over HTTP from a local content server
 * or returning a bundled resource at once, SpriteCache cutting a strip into frames shared between
 * owners, and ImageCache decoding an image message into a Sprite. One server, serving a temporary
 * folder, runs for the whole class and is stopped after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UrlImageLoader (bundled resource, content server stand-in, missing image), SpriteCache strips and
 * ImageCache decoding of channel images.
 */
public class ImagesTest {
	/**
	 * Shared by all tests; started in startServer and stopped in stopServer.
	 */
	private static ContentServer server;

	/** Records the one ImageCallback call of a load. */
	static class Result implements ImageCallback {
		Image image;
		String url;
		int error;
		boolean done;

		/**
		 * Both callbacks set done and notify under the object's lock, which is what MidpHost.await
		 * waits on.
		 */
		public synchronized void onImageLoaded(Image image, String url) {
			this.image = image;
			this.url = url;
			done = true;
			notifyAll();
		}

		public synchronized void onError(int errorCode, String url) {
			this.error = errorCode;
			this.url = url;
			done = true;
			notifyAll();
		}

		Result await() throws InterruptedException {
			MidpHost.await(this, () -> done);
			return this;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// the content folder holds one image: a copy of the bundled 30x90 /sprite.png
		File dir = Files.createTempDirectory("images").toFile();
		InputStream in = ImagesTest.class.getResourceAsStream("/sprite.png");
		Files.copy(in, new File(dir, "snapshot.png").toPath());
		// The server writes its log into the same folder it serves.
		server = MidpHost.serve(dir, new File(dir, "log.txt"));
		new M2Active();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void imageNamedByUrlIsFetchedFromTheContentServer() throws Exception {
		Result r = new Result();
		// A URL that is not a bundled resource gives null at once; the image arrives later through
		// onImageLoaded.
		assertNull(new UrlImageLoader().loadImage("/snapshot.png", r));
		r.await();
		assertNotNull("error " + r.error, r.image);
		assertEquals(30, r.image.getWidth());
		assertEquals(90, r.image.getHeight());
		assertEquals("/snapshot.png", r.url);
	}

	@Test
	public void bundledResourceIsReturnedAtOnceWithoutARequest() throws Exception {
		Result r = new Result();
		Image image = new UrlImageLoader().loadImage("/error.png", r);
		assertNotNull(image);
		assertEquals(20, image.getWidth());
		// done stays false: a bundled image never goes through the callback.
		assertTrue(!r.done);
	}

	@Test
	public void missingImageReachesOnError() throws Exception {
		Result r = new Result();
		new UrlImageLoader().loadImage("/nothere.png", r);
		r.await();
		assertNull(r.image);
		// The server's 404 reaches onError together with the requested URL.
		assertEquals(404, r.error);
		assertEquals("/nothere.png", r.url);
	}

	@Test
	public void spriteStripIsCutIntoItsFramesAndShared() {
		Object a = new Object(), b = new Object();
		SpriteEntry entry = SpriteCache.getInstance().loadSprite("/spinner.png", 12, a);
		assertEquals(32, entry.width);
		assertEquals(32, entry.height);
		assertEquals(12, entry.sprite.getRawFrameCount());
		// A second owner asking for the same URL and frame count gets the same entry; only after
		// both owners release it does a new load build a fresh one.
		assertSame(entry, SpriteCache.getInstance().loadSprite("/spinner.png", 12, b));
		SpriteCache.getInstance().releaseSprite("/spinner.png", a);
		SpriteCache.getInstance().releaseSprite("/spinner.png", b);
		assertTrue(entry != SpriteCache.getInstance().loadSprite("/spinner.png", 12, a));
		SpriteCache.getInstance().releaseSprite("/spinner.png", a);
	}

	@Test
	public void inlineImageFromTheImageChannelIsDecodedIntoAnAnimatedSprite() throws Exception {
		// the channel message: UTF key, frame count, image bytes
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("smile:grin");
		out.writeInt(3);
		out.write(Files.readAllBytes(new File("src/main/resources/sprite.png").toPath()));
		// A reference count of 1 marks the key as in use; without it the decoded sprite is not
		// kept, as the second decode below shows.
		ImageCache.getRefCounts().put("smile:grin", new Integer(1)); // as a page that shows it
		ImageCache.getScheduler().enqueue(new ImageDecodeTask(bytes.toByteArray()));
		long end = System.currentTimeMillis() + 10000;
		while (ImageCache.getImage("smile:grin") == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Sprite sprite = (Sprite) ImageCache.getImage("smile:grin");
		assertEquals(3, sprite.getRawFrameCount());
		// The 30x90 image cut into 3 frames gives frames of 30x30, so the sprite is 30 wide.
		assertEquals(30, sprite.getWidth());

		// released before a second decode of it arrives: that one is not kept
		ImageCache.releaseImage("smile:grin");
		// run() decodes on this thread, so the null check needs no polling.
		new ImageDecodeTask(bytes.toByteArray()).run();
		assertNull(ImageCache.getImage("smile:grin"));
	}
}
