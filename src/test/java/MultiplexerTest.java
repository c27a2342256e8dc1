import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The multiplexer socket as ImageCache uses it for media: images: the frames of hello, open, data
 * and close as the server sees them, and the channel opened again after the socket is lost.
 * The server side is played by the test on a local socket (the Multiplexer setting).
 */
public class MultiplexerTest {
	private static ServerSocket server;

	@BeforeClass
	public static void listen() throws Exception {
		MidpHost.start();
		if (M2Active.getInstance() == null)
			new M2Active();
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		AppConfig.getInstance().multiplexer = "127.0.0.1:" + server.getLocalPort();
		AppConfig.getInstance().midletName = "M2Active";
		AppConfig.getInstance().authKey = "key1";
	}

	@AfterClass
	public static void close() throws IOException {
		server.close();
	}

	/** One client frame: {connection id} then the body; the length counts the id and the body. */
	private static byte[] frame(DataInputStream in, int expectedId) throws IOException {
		int len = in.readInt();
		assertEquals("connection id", expectedId, in.readInt());
		byte[] body = new byte[len - 4];
		in.readFully(body);
		return body;
	}

	private static DataInputStream body(byte[] body) {
		return new DataInputStream(new java.io.ByteArrayInputStream(body));
	}

	/** A server frame: the length counts only the body. */
	private static void send(DataOutputStream out, int id, byte[] body) throws IOException {
		out.writeInt(body.length);
		out.writeInt(id);
		out.write(body);
		out.flush();
	}

	/** Accepts the client's socket, checks hello and the open frame of "image", answers established. */
	private static Socket acceptImageChannel(int id) throws IOException {
		Socket s = server.accept();
		s.setSoTimeout(10000);
		DataInputStream in = new DataInputStream(s.getInputStream());
		assertEquals(3, frame(in, 0)[0]); // hello
		DataInputStream open = body(frame(in, 0));
		assertEquals(0, open.read());
		byte[] app = new byte[open.readShort()];
		open.readFully(app);
		assertEquals("M2Active", new String(app, "UTF-8"));
		byte[] name = new byte[open.readShort()];
		open.readFully(name);
		assertEquals("image", new String(name, "UTF-8"));
		assertEquals(0, open.available());
		ByteArrayOutputStream established = new ByteArrayOutputStream();
		DataOutputStream e = new DataOutputStream(established);
		e.write(0);
		e.writeInt(id);
		e.writeUTF("image");
		send(new DataOutputStream(s.getOutputStream()), 0, established.toByteArray());
		// the first data frame on the channel is the authentication key
		assertEquals("key1", body(frame(in, id)).readUTF());
		return s;
	}

	/** Reads the request of key and answers with the 30x90 image, split over two frames. */
	private static void serve(Socket s, int id, String key) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		assertEquals(key, body(frame(in, id)).readUTF());
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		DataOutputStream m = new DataOutputStream(message);
		m.writeUTF(key);
		m.writeInt(1);
		m.write(Files.readAllBytes(new File("src/main/resources/sprite.png").toPath()));
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		new DataOutputStream(record).writeInt(message.size());
		message.writeTo(record);
		byte[] all = record.toByteArray();
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		send(out, id, java.util.Arrays.copyOfRange(all, 0, 10));
		send(out, id, java.util.Arrays.copyOfRange(all, 10, all.length));
	}

	private static Image await(String key) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (ImageCache.getImage(key) == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return (Image) ImageCache.getImage(key);
	}

	@Test
	public void imagesComeOverTheChannelAndAgainAfterTheSocketIsLost() throws Exception {
		ImageCache.loadImage("media:one");
		Socket s = acceptImageChannel(5);
		serve(s, 5, "media:one");
		assertEquals(90, await("media:one").getHeight());

		// the server goes away: the client reconnects and opens the channel again by itself
		s.close();
		s = acceptImageChannel(6);
		ImageCache.loadImage("media:two");
		serve(s, 6, "media:two");
		assertEquals(30, await("media:two").getWidth());

		// close: id 0, type 1 and the channel id, all counted in the length
		SocketConnectionManager.getInstance().closeConnection("image");
		DataInputStream close = body(frame(new DataInputStream(s.getInputStream()), 0));
		assertEquals(1, close.read());
		assertEquals(6, close.readInt());
		assertEquals(0, close.available());
		s.close();
	}
}
