import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the content server's map tile service (which can't be had): GET
 * {@value #TILES}name.index (the polyscene's tile request; its query is ignored) answers a PNG cut
 * from the picture content/poly/name.png. The tile size is the tilewidth/tileheight of the
 * polyscene document content/poly/name.xml (missing: the whole picture); tiles are numbered row by
 * row, index = column + row * columns, columns = picture width / tile width rounded up, so the last
 * column and row are the picture's remaining strips. A file content/poly/240x320/name.index (or
 * any other image there) is sent as it is. Unknown map or index out of range: 404.
 */
public class PolyTiles {
	public static final String TILES = ContentServer.CONTENT + "/poly/240x320/";

	private static final Pattern TILE = Pattern.compile("(.+)\\.(\\d+)");

	private final ContentServer server;

	private PolyTiles(ContentServer server) {
		this.server = server;
	}

	/** Adds the tile endpoint to the server. */
	public static void register(final ContentServer server) {
		final PolyTiles tiles = new PolyTiles(server);
		server.handle(TILES, tiles::tile);
	}

	private void tile(HttpExchange ex) throws IOException {
		String rest = ContentServer.decode(ex.getRequestURI().getRawPath().substring(TILES.length()));
		if (rest.indexOf("..") != -1) {
			throw new IllegalArgumentException("bad tile path " + rest);
		}
		File cutAlready = server.file("/poly/240x320/" + rest);
		if (cutAlready.isFile()) {
			ContentServer.send(ex, 200, "image/png", Files.readAllBytes(cutAlready.toPath()));
			return;
		}
		Matcher m = TILE.matcher(rest);
		if (!m.matches() || rest.indexOf('/') != -1) {
			ContentServer.send(ex, 404, "text/plain", ContentServer.bytes("no such image: " + rest));
			return;
		}
		String name = m.group(1);
		int index = Integer.parseInt(m.group(2));
		File picture = server.file("/poly/" + name + ".png");
		BufferedImage map = picture.isFile() ? ImageIO.read(picture) : null;
		if (map == null) {
			ContentServer.send(ex, 404, "text/plain", ContentServer.bytes("no such map: " + name));
			return;
		}
		File doc = server.file("/poly/" + name + ".xml");
		String xml = doc.isFile() ? new String(Files.readAllBytes(doc.toPath()), StandardCharsets.UTF_8) : "";
		int tileW = number(xml, "tilewidth", map.getWidth());
		int tileH = number(xml, "tileheight", map.getHeight());
		int columns = (map.getWidth() + tileW - 1) / tileW;
		int rows = (map.getHeight() + tileH - 1) / tileH;
		if (index >= columns * rows) {
			ContentServer.send(ex, 404, "text/plain", ContentServer.bytes("no tile " + index + " in " + name));
			return;
		}
		int x = (index % columns) * tileW;
		int y = (index / columns) * tileH;
		BufferedImage cut = map.getSubimage(x, y, Math.min(tileW, map.getWidth() - x), Math.min(tileH, map.getHeight() - y));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(cut, "png", png);
		ContentServer.send(ex, 200, "image/png", png.toByteArray());
	}

	/** The number in the first {@code <tag>n</tag>} of the document, else the fallback. */
	private static int number(String xml, String tag, int fallback) {
		Matcher m = Pattern.compile("<" + tag + ">\\s*(\\d+)\\s*</" + tag + ">").matcher(xml);
		return m.find() && Integer.parseInt(m.group(1)) > 0 ? Integer.parseInt(m.group(1)) : fallback;
	}
}
