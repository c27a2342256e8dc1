import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the app maker's multiplexer server (which can't be had): the TCP socket that
 * SocketConnectionManager keeps to the Multiplexer setting, carrying named logical channels.
 * <ul>
 * <li>Client frames: {@code int len, int connId, len-4 bytes} (len counts the id). Id 0 is a
 *     system message: type 3 hello, 4 keep-alive, 0 open {@code short n, app, short m, name},
 *     1 close {@code int id}.</li>
 * <li>Server frames: {@code int len, int connId, len bytes} (len counts only the body). System
 *     answers: 0 established {@code int id, UTF name}, 1 closed {@code int id}, 2 failed
 *     {@code UTF command, UTF name}.</li>
 * <li>Channel "image": the first data frame is the authentication key (UTF), every later UTF is an
 *     image key, answered with the record {@code int N} + N bytes {@code UTF key, int 1, file bytes}:
 *     {@code media:x} is the file content/albums/x, {@code smile:x} is content/smilies/x.</li>
 * </ul>
 * Started by ContentServer's main with its second argument (the port); binds 127.0.0.1.
 * GET /multiplexer/stop closes the port and every client socket (the app sees the connection
 * lost), GET /multiplexer/start opens it again.
 */
public class Multiplexer {
	public static final String PATH = "/multiplexer";

	private final int port;
	private final ContentServer content;
	private ServerSocket server;
	private Thread acceptThread;
	private final List<Socket> clients = new ArrayList<Socket>();
	private int nextId = 1;

	public Multiplexer(int port, ContentServer content) {
		this.port = port;
		this.content = content;
	}

	/** Starts a multiplexer on port and adds the stop/start path to the content server. */
	public static Multiplexer start(int port, ContentServer content) throws IOException {
		final Multiplexer m = new Multiplexer(port, content);
		m.start();
		content.handle(PATH, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String action = ex.getRequestURI().getPath().substring(PATH.length());
				if (action.equals("/stop")) {
					m.stop();
				} else if (action.equals("/start")) {
					m.start();
				} else {
					ContentServer.send(ex, 404, "text/plain", ContentServer.bytes("no such action: " + action));
					return;
				}
				ContentServer.send(ex, 200, "text/plain",
						ContentServer.bytes("multiplexer on port " + m.getPort() + ": " + action.substring(1)));
			}
		});
		return m;
	}

	public synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		server = ss;
		Thread t = new Thread("multiplexer accept") {
			public void run() {
				try {
					while (true) {
						final Socket s = ss.accept();
						synchronized (Multiplexer.this) {
							clients.add(s);
						}
						new Thread("multiplexer client") {
							public void run() {
								serve(s);
							}
						}.start();
					}
				} catch (IOException e) {
					// the server socket was closed by stop()
				}
			}
		};
		t.setDaemon(true);
		acceptThread = t;
		t.start();
		System.out.println("multiplexer on 127.0.0.1:" + getPort());
	}

	/**
	 * Closes the port and every client socket; returns when the accept thread has ended, as the
	 * port is only free again then (a start right after would fail to bind).
	 */
	public void stop() throws IOException {
		Thread t;
		synchronized (this) {
			if (server != null) {
				server.close();
				server = null;
			}
			for (Socket s : clients) {
				s.close();
			}
			clients.clear();
			t = acceptThread;
			acceptThread = null;
		}
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		System.out.println("multiplexer stopped");
	}

	public synchronized int getPort() {
		return server != null ? server.getLocalPort() : port;
	}

	/** One client socket: reads frames until the socket ends. */
	private void serve(Socket s) {
		Map<Integer, String> channels = new HashMap<Integer, String>();
		Map<Integer, Boolean> authorized = new HashMap<Integer, Boolean>();
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				int len = in.readInt();
				int id = in.readInt();
				if (len < 4) {
					throw new IOException("bad frame length " + len);
				}
				byte[] body = new byte[len - 4];
				in.readFully(body);
				DataInputStream b = new DataInputStream(new ByteArrayInputStream(body));
				if (id == 0) {
					int type = b.read();
					if (type == 0) {
						String app = string(b);
						String name = string(b);
						if (name.equals("image")) {
							int channel;
							synchronized (this) {
								channel = nextId++;
							}
							channels.put(channel, name);
							authorized.put(channel, Boolean.FALSE);
							System.out.println("multiplexer: " + app + " opened " + name + " as " + channel);
							send(out, 0, system(0, channel, name));
						} else {
							ByteArrayOutputStream failed = new ByteArrayOutputStream();
							DataOutputStream f = new DataOutputStream(failed);
							f.write(2);
							f.writeUTF("open");
							f.writeUTF(name);
							send(out, 0, failed.toByteArray());
						}
					} else if (type == 1) {
						int channel = b.readInt();
						if (channels.remove(channel) != null) {
							System.out.println("multiplexer: closed " + channel);
							send(out, 0, system(1, channel, null));
						}
					} else if (type != 3 && type != 4) {
						throw new IOException("unknown system message " + type);
					}
					if (b.available() != 0) {
						throw new IOException("system message " + type + " has " + b.available() + " bytes too many");
					}
				} else if (channels.containsKey(id)) {
					while (b.available() > 0) {
						String key = b.readUTF();
						if (!authorized.get(id).booleanValue()) {
							authorized.put(id, Boolean.TRUE);
						} else {
							image(out, id, key);
						}
					}
				} else {
					System.out.println("multiplexer: data for unknown channel " + id + " dropped");
				}
			}
		} catch (IOException e) {
			System.out.println("multiplexer: session ended: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
			synchronized (this) {
				clients.remove(s);
			}
		}
	}

	/** The record of one image: int N, then UTF key, int frame count, the file. */
	private void image(DataOutputStream out, int channel, String key) throws IOException {
		File f = null;
		if (key.startsWith("media:")) {
			f = content.file("/albums/" + key.substring(6));
		} else if (key.startsWith("smile:")) {
			f = content.file("/smilies/" + key.substring(6));
		}
		if (f == null || key.indexOf("..") != -1 || !f.isFile()) {
			System.out.println("multiplexer: no image for " + key);
			return;
		}
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		DataOutputStream m = new DataOutputStream(message);
		m.writeUTF(key);
		m.writeInt(1);
		m.write(Files.readAllBytes(f.toPath()));
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		new DataOutputStream(record).writeInt(message.size());
		message.writeTo(record);
		send(out, channel, record.toByteArray());
		System.out.println("multiplexer: sent " + key + " (" + message.size() + " bytes) on " + channel);
	}

	private static byte[] system(int type, int channel, String name) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(buf);
		d.write(type);
		d.writeInt(channel);
		if (name != null) {
			d.writeUTF(name);
		}
		return buf.toByteArray();
	}

	/** A short length, then that many bytes (the client's getBytes, not writeUTF). */
	private static String string(DataInputStream b) throws IOException {
		byte[] s = new byte[b.readShort()];
		b.readFully(s);
		return new String(s, "UTF-8");
	}

	/** A server frame: the length counts only the body. */
	private static void send(DataOutputStream out, int id, byte[] body) throws IOException {
		out.writeInt(body.length);
		out.writeInt(id);
		out.write(body);
		out.flush();
	}
}
