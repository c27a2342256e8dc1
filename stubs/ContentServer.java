import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app maker's content server (which can't be had): the HTTP side the MIDlet talks
 * to through HttpConnectionManager. Every reply is computed from the request and the files in the
 * content folder:
 * <ul>
 * <li>GET  {@value #CONTENT}/path (or {@value #CONTENT}?p=/path): the file content/path, with
 *      x-m2active-checksum = MD5 of the file (static page, the app may cache it).</li>
 * <li>POST {@value #CONTENT}/path, form-urlencoded: a generated mixscene naming path, every field
 *      received and every cookie received (no checksum: a dynamic page); the body is also appended
 *      to the log file.</li>
 * <li>POST {@value #CACHE_UPDATE}: the cache-update bundle {@code name;tag@@@@@body@@@@@} of the pages
 *      whose tag differs from what the app sent ({@code name;-1@@@@@} for a page that is gone or that
 *      the app may not keep), with x-m2active-checksum = MD5 of the bundle.</li>
 * <li>POST {@value #LOG}: the body is appended to the log file.</li>
 * <li>GET  {@value #UPGRADE}: confirms the upgrade request.</li>
 * <li>GET  {@value #ALBUM}/name?start=S&amp;end=E: a page of the photo album content/albums/name.</li>
 * <li>GET  {@value PolyTiles#TILES}name.index: a map tile cut from content/poly/name.png ({@link PolyTiles}).</li>
 * <li>GET/POST {@value #CONTENT}{@value QuizService#PATH}: quiz questions and score ranks ({@link QuizService}).</li>
 * </ul>
 * Each content reply sets one cookie, session (kept from the request, else a new one); a request
 * without a user key (X-M2active-Userkey) is assigned one
 * (x-m2active-newuserkey); a page with a file path.status is answered with the status it holds, one with a file path.headers with those headers too. Unknown path: 404; malformed request: 400; other method: 405.
 * Settings: port = argument 1 or -Dcontentserver.port (default 8080; 0 = any free port), content
 * folder = -Dcontentserver.dir (default stubs/content), log file = -Dcontentserver.log (default
 * target/contentserver-log.txt). Binds 127.0.0.1 only. Later endpoints are added with
 * {@link #handle(String, HttpHandler)} (the longest matching path wins).
 */
public class ContentServer {
	public static final String CONTENT = "/content";
	public static final String CACHE_UPDATE = "/cacheupdate";
	public static final String LOG = "/log";
	public static final String UPGRADE = "/upgrade";

	private final HttpServer server;
	private final File contentDir;
	private final File logFile;
	private int sessions = 0;

	public ContentServer(int port, File contentDir, File logFile) throws IOException {
		this.contentDir = contentDir;
		this.logFile = logFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		handle("/", ex -> send(ex, 404, "text/plain", bytes("no such path: " + ex.getRequestURI().getPath())));
		handle(CONTENT, this::content);
		handle(CACHE_UPDATE, this::cacheUpdate);
		handle(LOG, this::log);
		handle(UPGRADE, this::upgrade);
		handle(ALBUM, this::album);
		PolyTiles.register(this);
		QuizService.register(this);
	}

	/**
	 * GET {@value #ALBUM}/name?start=S&end=E (the photo picker's page request, its URL template
	 * filled in): the images S..E-1 of the folder content/albums/name, sorted by file name, as
	 * {@code <album><media><thumbnail>media:name/file</thumbnail><id>name/file</id></media>...</album>}.
	 */
	public static final String ALBUM = "/album";

	private void album(HttpExchange ex) throws IOException {
		String name = decode(ex.getRequestURI().getRawPath().substring(ALBUM.length()));
		if (name.startsWith("/")) {
			name = name.substring(1);
		}
		if (name.length() == 0 || name.indexOf("..") != -1) {
			throw new IllegalArgumentException("bad album " + name);
		}
		Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
		int start = number(q, "start");
		int end = number(q, "end");
		File[] files = file("/albums/" + name).listFiles();
		if (files == null) {
			send(ex, 404, "text/plain", bytes("no such album: " + name));
			return;
		}
		List<String> images = new ArrayList<String>();
		for (File f : files) {
			if (!contentType(f.getName()).startsWith("application")) {
				images.add(f.getName());
			}
		}
		java.util.Collections.sort(images);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><album>");
		for (int i = Math.max(start, 0); i < end && i < images.size(); i++) {
			String id = escape(name + "/" + images.get(i));
			sb.append("<media><thumbnail>media:").append(id).append("</thumbnail><id>").append(id).append("</id></media>");
		}
		sb.append("</album>");
		send(ex, 200, "text/xml; charset=UTF-8", bytes(sb.toString()));
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("contentserver.port", "8080"));
		ContentServer s = new ContentServer(port,
				new File(System.getProperty("contentserver.dir", "stubs/content")),
				new File(System.getProperty("contentserver.log", "target/contentserver-log.txt")));
		s.start();
		if (args.length > 1) {
			Multiplexer.start(Integer.parseInt(args[1]), s);
		}
		System.out.println("content server on http://127.0.0.1:" + s.getPort() + " serving " + s.contentDir
				+ ", log file " + s.logFile);
	}

	/** Adds an endpoint; a request goes to the handler with the longest matching path. */
	public void handle(String path, final HttpHandler handler) {
		server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					handler.handle(ex);
				} catch (IllegalArgumentException e) {
					send(ex, 400, "text/plain", bytes("bad request: " + e.getMessage()));
				} finally {
					ex.close();
				}
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	// ---- endpoints ----

	private void content(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath().substring(CONTENT.length());
		if (path.length() == 0 && ex.getRequestURI().getRawQuery() != null) {
			// ContentUrl with '?': the path comes encoded as the value of p
			String p = parseForm(ex.getRequestURI().getRawQuery()).get("p");
			path = p == null ? "" : p;
		} else {
			path = decode(path);
		}
		if (!path.startsWith("/")) {
			send(ex, 404, "text/plain", bytes("no such page: " + path));
			return;
		}
		if (path.indexOf("..") != -1) {
			throw new IllegalArgumentException("bad content path " + path);
		}
		setCookies(ex);
		// the app's user key (Downloader sends it); a request with none or the placeholder is assigned one
		String userKey = ex.getRequestHeaders().getFirst("X-M2active-Userkey");
		System.out.println(ex.getRequestMethod() + " " + path + " userkey=" + userKey);
		if (userKey == null || userKey.equals("S2M_ASSIGNKEY")) {
			ex.getResponseHeaders().add("x-m2active-newuserkey", "key-" + ex.getResponseHeaders().getFirst("Set-Cookie").replaceAll("session=([^;]*).*", "$1"));
		}
		for (String line : headers(path).split("\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				ex.getResponseHeaders().add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		File status = file(path + ".status");
		if (status.isFile()) {
			// a page whose file path.status holds an HTTP status (e.g. 409, 500) is answered with it
			int code = Integer.parseInt(new String(Files.readAllBytes(status.toPath()), "UTF-8").trim());
			send(ex, code, "text/plain", bytes("status " + code + " for " + path));
			return;
		}
		if (ex.getRequestMethod().equals("POST")) {
			byte[] body = readBody(ex);
			record(ex, " POST " + path, body);
			Map<String, String> fields = parseForm(new String(body, "UTF-8"));
			StringBuilder items = new StringBuilder();
			int idx = 1;
			for (Map.Entry<String, String> f : fields.entrySet()) {
				items.append(textItem(idx++, f.getKey() + " = " + f.getValue()));
			}
			for (Map.Entry<String, String> c : cookies(ex).entrySet()) {
				items.append(textItem(idx++, "cookie " + c.getKey() + "=" + c.getValue()));
			}
			send(ex, 200, "text/xml; charset=UTF-8", bytes(scene("POST " + path, items.toString())));
		} else if (ex.getRequestMethod().equals("GET")) {
			File f = file(path);
			if (!f.isFile()) {
				send(ex, 404, "text/plain", bytes("no such page: " + path));
				return;
			}
			byte[] data = Files.readAllBytes(f.toPath());
			ex.getResponseHeaders().add("x-m2active-checksum", md5(data));
			send(ex, 200, contentType(path), data);
		} else {
			send(ex, 405, "text/plain", bytes("method not allowed"));
		}
	}

	/**
	 * The body is either "tag;name" lines (one per cached page: the pages whose file differs are
	 * sent) or one bare tag (every page whose tag differs from it is sent).
	 */
	private void cacheUpdate(HttpExchange ex) throws IOException {
		if (!ex.getRequestMethod().equals("POST")) {
			send(ex, 405, "text/plain", bytes("method not allowed"));
			return;
		}
		String body = new String(readBody(ex), "UTF-8").trim();
		if (body.length() == 0) {
			throw new IllegalArgumentException("no tag sent");
		}
		Map<String, String> sent = new LinkedHashMap<String, String>();
		String bareTag = null;
		for (String line : body.split("\r?\n")) {
			int semi = line.indexOf(';');
			if (semi == -1) {
				bareTag = line.trim();
			} else {
				sent.put(line.substring(semi + 1).trim(), line.substring(0, semi).trim());
			}
		}
		if (bareTag != null) {
			for (String name : listPages(contentDir, "")) {
				sent.put(name, bareTag);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : sent.entrySet()) {
			String name = e.getKey();
			File f = name.indexOf("..") == -1 ? file(name) : null;
			// a page gone, or one the app may not keep (no-rs-cache), is dropped from its cache
			if (f == null || !f.isFile() || headers(name).indexOf("no-rs-cache") != -1) {
				out.write(bytes(name + ";-1@@@@@"));
				continue;
			}
			byte[] data = Files.readAllBytes(f.toPath());
			String tag = md5(data);
			if (!tag.equals(e.getValue())) {
				out.write(bytes(name + ";" + tag + "@@@@@"));
				out.write(data);
				out.write(bytes("@@@@@"));
			}
		}
		ex.getResponseHeaders().add("x-m2active-checksum", md5(out.toByteArray()));
		send(ex, 200, "text/plain; charset=UTF-8", out.toByteArray());
	}

	private void log(HttpExchange ex) throws IOException {
		if (!ex.getRequestMethod().equals("POST")) {
			send(ex, 405, "text/plain", bytes("method not allowed"));
			return;
		}
		byte[] body = readBody(ex);
		record(ex, "", body);
		send(ex, 200, "text/plain", bytes("stored " + body.length + " bytes"));
	}

	/** Appends a request body to the log file, under a line naming when, from where and what. */
	private synchronized void record(HttpExchange ex, String what, byte[] body) throws IOException {
		if (logFile.getParentFile() != null) {
			logFile.getParentFile().mkdirs();
		}
		OutputStream out = new FileOutputStream(logFile, true);
		try {
			out.write(bytes("---- " + new Date() + " from " + ex.getRemoteAddress() + what + "\n"));
			out.write(body);
			out.write('\n');
		} finally {
			out.close();
		}
	}

	private void upgrade(HttpExchange ex) throws IOException {
		if (!ex.getRequestMethod().equals("GET")) {
			send(ex, 405, "text/plain", bytes("method not allowed"));
			return;
		}
		String query = ex.getRequestURI().getRawQuery();
		send(ex, 200, "text/plain", bytes("upgrade requested" + (query == null ? "" : " for " + parseForm(query))));
	}

	// ---- helpers for endpoints ----

	/** session stays as sent (else a new one), in one Set-Cookie header. */
	private void setCookies(HttpExchange ex) {
		String session = cookies(ex).get("session");
		if (session == null) {
			synchronized (this) {
				session = "s" + (++sessions);
			}
		}
		ex.getResponseHeaders().add("Set-Cookie", "session=" + session);
	}

	/** The cookies of all Cookie headers of the request. */
	public static Map<String, String> cookies(HttpExchange ex) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String h : headers) {
				for (String part : h.split(";")) {
					int eq = part.indexOf('=');
					if (eq > 0) {
						m.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
					}
				}
			}
		}
		return m;
	}

	/** name=value&amp;... decoded; a bad escape throws IllegalArgumentException (400). */
	public static Map<String, String> parseForm(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s.length() == 0) {
			return m;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq == -1) {
				m.put(decode(pair), "");
			} else {
				m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
		return m;
	}

	/** The value of name as a whole number; missing or not a number throws IllegalArgumentException (400). */
	public static int number(Map<String, String> values, String name) {
		try {
			return Integer.parseInt(values.get(name));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(name + " must be a number");
		}
	}

	public static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads the whole body, sized or chunked. */
	public static byte[] readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** A mixscene with the given title and items. */
	public static String scene(String title, String items) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mixscene><title>" + escape(title)
				+ "</title><mixitems>\n" + items + "</mixitems>"
				+ "<commands><command><text>Back</text><url>cmd://BACK</url><prio>0</prio></command></commands>"
				+ "</mixscene>\n";
	}

	public static String textItem(int idx, String text) {
		return "<textitem><idx>" + idx + "</idx><line><text>" + escape(text) + "</text></line></textitem>\n";
	}

	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static byte[] bytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The "name: value" lines of the file path.headers that a page may have, else "". */
	private String headers(String path) throws IOException {
		File headers = file(path + ".headers");
		return headers.isFile() ? new String(Files.readAllBytes(headers.toPath()), "UTF-8") : "";
	}

	/** The file of a page name such as /hello.xml. */
	public File file(String name) {
		return new File(contentDir, name.startsWith("/") ? name.substring(1) : name);
	}

	private static List<String> listPages(File dir, String prefix) {
		List<String> names = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					names.addAll(listPages(f, prefix + "/" + f.getName()));
				} else if (contentType(f.getName()).startsWith("text/xml")) {
					// only scene documents: the bundle is text, which the app decodes as such
					names.add(prefix + "/" + f.getName());
				}
			}
		}
		return names;
	}

	private static String contentType(String path) {
		if (path.endsWith(".xml") || path.endsWith(".jsp")) {
			return "text/xml; charset=UTF-8";
		} else if (path.endsWith(".png")) {
			return "image/png";
		} else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (path.endsWith(".gif")) {
			return "image/gif";
		}
		return "application/octet-stream";
	}
}
