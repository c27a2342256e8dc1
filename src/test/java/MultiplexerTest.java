import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The multiplexer socket as ImageCache uses it for media: and smile: images, against the
 * multiplexer stand-in serving stubs/content: open, data, and the channel opened again after the
 * stand-in is stopped and started; a channel read as a stream, closed while its reader waits.
 */
public class MultiplexerTest {
	private static Multiplexer mux;

	@BeforeClass
	public static void listen() throws Exception {
		MidpHost.app();
		UpdateScheduler.getInstance().setSize(240, 320); // the Connecting screen lays out its text
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = free.getLocalPort();
		free.close();
		mux = new Multiplexer(port, new ContentServer(0, new File("stubs/content"), File.createTempFile("mux", ".txt")));
		mux.start();
		AppConfig.getInstance().multiplexer = "127.0.0.1:" + port;
		AppConfig.getInstance().midletName = "M2Active";
		AppConfig.getInstance().authKey = "key1";
	}

	// The stand-in is left running after the class: SocketConnectionManager is one per JVM, and
	// without a server it keeps reconnecting behind the modal Connecting screen, which takes the
	// keys of the tests that run later.

	private static Image await(String key) throws InterruptedException {
		ImageCache.loadImage(key);
		// Images load on other threads; poll for up to 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (ImageCache.getImage(key) == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertNotNull(key, ImageCache.getImage(key));
		return (Image) ImageCache.getImage(key);
	}

	@Test(timeout = 60000)
	public void imagesComeOverTheChannelAndAgainAfterTheSocketIsLost() throws Exception {
		assertEquals(75, await("media:holiday/photo1.png").getWidth());

		// the stand-in goes away; an image asked for before it is back waits for the channel, and a
		// send that runs while the socket is gone returns
		SocketConnectionManager manager = SocketConnectionManager.getInstance();
		// This task spins until the socket is lost, so the send queued behind it runs only once
		// the channel is gone.
		manager.enqueue(new Task() { // holds the queue until the socket is gone
			public void run() {
				while (manager.isConnected())
					Thread.yield();
			}
		});
		Thread send = new Thread(() -> manager.sendDataAndWait("none", new byte[0]));
		send.start();
		while (send.getState() != Thread.State.WAITING) // its task is queued
			Thread.yield();
		mux.stop();
		while (manager.isConnected()) {
			Thread.sleep(20);
		}
		send.join(5000);
		// The send must return on its own when the socket is gone, not wait for the reconnect.
		assertFalse(send.isAlive());
		mux.start();
		assertEquals(20, await("smile:wink.png").getWidth());
	}

	@Test(timeout = 30000)
	public void aStreamClosedWhileItsReaderWaitsReleasesBoth() throws Exception {
		StreamConnection stream = new StreamConnection();
		stream.connect("image");
		InputStream in = stream.openInputStream();
		boolean[] closed = new boolean[1];
		Thread reader = new Thread(() -> {
			try {
				in.read();
			} catch (IOException e) {
				closed[0] = true;
			}
		});
		reader.start();
		// Gives the reader time to block in read before the stream is closed.
		Thread.sleep(200);
		Thread closer = new Thread(stream::disconnect);
		closer.start();
		closer.join(5000);
		reader.join(5000);
		assertFalse(closer.isAlive());
		// The waiting read ends with an IOException, and the closer is not held up by it.
		assertTrue(closed[0]);
	}

	@Test
	public void aMessageCutShortByAResetIsDropped() {
		ImageStreamLoader loader = new ImageStreamLoader(null);
		ByteCursor length = loader.getCursor();
		// Only the last of the four length bytes is set, so the length reads as 8.
		length.getData()[3] = 8; // an 8-byte message follows
		length.advance(4);
		loader.onDataComplete("image");
		loader.getCursor().advance(3); // 3 bytes of it arrive, then the channel is reset
		loader.onClosed("image");
		// After the reset the cursor is back to a 4-byte buffer for the next length, and the 3
		// bytes are dropped.
		assertEquals(4, loader.getCursor().getData().length);
	}
}
