import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The polyscene map: which polygon holds a point, the neighbour jumps of the arrow keys, and which
 * downloaded tile lands where in the grid.
 */
public class MapTest {
	private static ContentServer server;
	/** Colour of tile index i in the content folder. */
	private static final int[] TILE_COLOURS = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff, 0xff00ff };

	@BeforeClass
	public static void startServer() throws Exception {
		// Must run before BufferedImage and ImageIO are used, so that AWT starts headless.
		MidpHost.start();
		// the tiles of map "t": /poly/240x320/t.<index>, each 20x20 in its own colour
		File dir = Files.createTempDirectory("map").toFile();
		// The tiles are files named t.0 to t.5, with no extension, under the folder for the
		// 240x320 screen.
		File tiles = new File(dir, "poly/240x320");
		tiles.mkdirs();
		for (int i = 0; i < TILE_COLOURS.length; i++) {
			BufferedImage tile = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 20; x++) {
				for (int y = 0; y < 20; y++) {
					tile.setRGB(x, y, TILE_COLOURS[i]);
				}
			}
			ImageIO.write(tile, "png", new File(tiles, "t." + i));
		}
		server = MidpHost.serve(dir, new File(dir, "log.txt"));
		new M2Active();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Records the scene SceneLoader delivers. */
	static class Loaded implements ResponseHandler {
		Scene scene;
		String failure;

		public synchronized void onLoaded(Scene scene, String options) {
			this.scene = scene;
			notifyAll();
		}

		/**
		 * A scene reported ready is counted as a failure here, and so is an error; await fails on
		 * either.
		 */
		public synchronized void onSceneReady(Scene scene, String options) {
			failure = "failed " + options;
			notifyAll();
		}

		public synchronized void onErrorCode(int code, String options) {
			failure = "error " + code;
			notifyAll();
		}

		Scene await() throws InterruptedException {
			MidpHost.await(this, () -> scene != null || failure != null);
			assertEquals(null, failure);
			return scene;
		}
	}

	/** A polygon in map pixels with the given neighbours (left, right, up, down). */
	private static Hotspot polygon(int[] xs, int[] ys, int left, int right, int up, int down) {
		// Only the url, the outline and the four neighbours are set; -1 means no neighbour.
		return new Hotspot("/next.xml", 0, xs.length, xs, ys, left, right, up, down,
				-1, -1, -1, -1, null, null, null, null, null, null, null);
	}

	@Test
	public void pointInPolygonFollowsTheOutlineOfAConcaveShape() {
		// an L: the square 0..100 without its top right quarter
		Hotspot l = polygon(new int[] { 0, 50, 50, 100, 100, 0 }, new int[] { 0, 0, 50, 50, 100, 100 }, -1, -1, -1, -1);
		assertTrue(l.contains(25, 25));
		assertTrue(l.contains(75, 75));
		assertFalse(l.contains(75, 25));
		assertFalse(l.contains(150, 75));
		assertFalse(l.contains(-1, 50));
	}

	/** Paints the canvas, which selects the polygon under the cursor. */
	private static int selected(MapCanvas canvas, Hotspot[] polygons) {
		// Painting is what selects the polygon under the cursor; the loop also fails if more than
		// one polygon is selected.
		canvas.paint(Image.createImage(240, 320).getGraphics());
		int found = -1;
		for (int i = 0; i < polygons.length; i++) {
			if (polygons[i].selected) {
				assertEquals("two polygons selected", -1, found);
				found = i;
			}
		}
		return found;
	}

	private static MapCanvas canvas(Hotspot[] polygons, int cursorMode) {
		// A null name gives a 300x300 map with no tiles to load.
		TileMap map = new TileMap(null, 300, (byte) 0, 300, (byte) 0, -1, 300, 300);
		return new MapCanvas(M2Active.getInstance(), map, polygons, 0, null, null, -1, -1, cursorMode, null, -1,
				false, null, null, null, null, null, null, null, null, null, false, -1, null, "map", new Hashtable(),
				(byte) 0);
	}

	@Test
	public void arrowsJumpAlongTheNeighbourIndicesInPolygonModes() {
		// three squares in a row: 0 <-> 1 <-> 2, 2 has no right neighbour, 0 has 2 below
		Hotspot[] p = new Hotspot[] {
				polygon(new int[] { 0, 80, 80, 0 }, new int[] { 0, 0, 80, 80 }, -1, 1, -1, 2),
				polygon(new int[] { 100, 180, 180, 100 }, new int[] { 0, 0, 80, 80 }, 0, 2, -1, -1),
				polygon(new int[] { 200, 280, 280, 200 }, new int[] { 0, 0, 80, 80 }, 1, -1, -1, -1) };
		// Runs modes 1 and 4, the two polygon-jump modes; mode 0 is the free cursor tested below.
		for (int mode = 1; mode <= 4; mode += 3) {
			MapCanvas c = canvas(p, mode);
			// With no default given, polygon 0 is selected on the first paint.
			assertEquals(0, selected(c, p));
			c.keyPressed(c.getKeyCode(Canvas.RIGHT));
			assertEquals(1, selected(c, p));
			c.keyPressed(c.getKeyCode(Canvas.RIGHT));
			assertEquals(2, selected(c, p));
			// no right neighbour: the selection stays
			c.keyPressed(c.getKeyCode(Canvas.RIGHT));
			assertEquals(2, selected(c, p));
			c.keyPressed(c.getKeyCode(Canvas.LEFT));
			assertEquals(1, selected(c, p));
			c.release();
		}
	}

	@Test
	public void arrowsMoveAFreeCursorInCursorMode() {
		Hotspot[] p = new Hotspot[] {
				polygon(new int[] { 0, 75, 75, 0 }, new int[] { 0, 0, 80, 80 }, -1, 1, -1, -1),
				polygon(new int[] { 85, 180, 180, 85 }, new int[] { 0, 0, 80, 80 }, 0, -1, -1, -1) };
		MapCanvas c = canvas(p, 0);
		assertEquals(0, selected(c, p));
		// the cursor starts at the centre of 0 (x 37) and moves 10 px per press: 77 is between
		// the polygons, 87 inside the second
		for (int i = 0; i < 4; i++) {
			c.keyPressed(c.getKeyCode(Canvas.RIGHT));
		}
		// At x 77 the cursor lies in the 10 px gap between the polygons, so none is selected.
		assertEquals(-1, selected(c, p));
		c.keyPressed(c.getKeyCode(Canvas.RIGHT));
		assertEquals(1, selected(c, p));
		c.release();
	}

	@Test
	public void polysceneDocumentBuildsAMapOnItsColourWhoseArrowsMoveTheCursor() throws Exception {
		String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><polyscene>"
				+ "<map><width type=\"0\">300</width><height type=\"0\">300</height>"
				+ "<tilewidth>300</tilewidth><tileheight>300</tileheight></map><bgcolor>ffff00</bgcolor>"
				+ "<cursor><cursormode>0</cursormode></cursor>"
				+ "<polygons default=\"0\">"
				+ "<polygon><url>/a.xml</url><nrpoints>4</nrpoints><xpoints>0,75,75,0</xpoints>"
				+ "<ypoints>0,0,80,80</ypoints><right>1</right></polygon>"
				+ "<polygon><url>/b.xml</url><nrpoints>4</nrpoints><xpoints>85,180,180,85</xpoints>"
				+ "<ypoints>0,0,80,80</ypoints><left>0</left></polygon>"
				+ "</polygons></polyscene>";
		// Written into the server's folder at test time, so the scene is fetched like any page.
		Files.write(server.file("/map.xml").toPath(), doc.getBytes("UTF-8"));
		Loaded loaded = new Loaded();
		new SceneLoader().loadScene("/map.xml", null, null, (byte) 0, 0, loaded, M2Active.getInstance(), null, true);
		MapScreen scene = (MapScreen) loaded.await();
		// as M2Active does with a loaded scene
		scene.onParsed(null);
		MapCanvas c = scene.mapView;
		Image screen = Image.createImage(240, 320);
		c.paint(screen.getGraphics());
		// below the 300 pixel high map the screen has the page's colour
		int[] pixel = new int[1];
		// (10,310) lies below the 300 px map; the alpha byte is masked off before comparing.
		screen.getRGB(pixel, 0, 1, 10, 310, 1, 1);
		assertEquals("ffff00", Integer.toHexString(pixel[0] & 0xffffff));
		// a free cursor, from the centre of polygon 0 into polygon 1
		for (int i = 0; i < 5; i++) {
			c.keyPressed(c.getKeyCode(Canvas.RIGHT));
		}
		c.paint(screen.getGraphics());
		scene.dispose();
		// After dispose, the registry keeps under the scene's url the polygon the cursor ended in:
		// from x 37, five steps of 10 reach 87, inside polygon 1.
		assertEquals(new Integer(1), scene.registry.get(scene.sceneUrl));
	}

	/** Pixels of the colour rgb on the screen. */
	private static int count(Image screen, int rgb) {
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		int n = 0;
		for (int i = 0; i < pixels.length; i++) {
			n += (pixels[i] & 0xffffff) == rgb ? 1 : 0;
		}
		return n;
	}

	@Test
	public void imagesStoppedWhileLoadingShowAfterAStartAndAOneLineStatusNeedsNoFonts() throws Exception {
		// a 20x20 red tile and a blue polygon image that no cache holds yet, a status of one line
		// without font settings
		Files.copy(server.file("/poly/240x320/t.0").toPath(), server.file("/poly/240x320/u.0").toPath());
		Files.copy(server.file("/poly/240x320/t.2").toPath(), server.file("/poly/240x320/spot").toPath());
		Hotspot[] p = { new Hotspot("/a.xml", 0, 4, new int[] { 40, 80, 80, 40 }, new int[] { 0, 0, 40, 40 }, -1, -1, -1, -1,
				-1, -1, -1, -1, "spot", "spot", null, new String[] { "One line" }, null, null, null) };
		MapCanvas c = new MapCanvas(M2Active.getInstance(), new TileMap("u", 300, (byte) 0, 300, (byte) 0, -1, 300, 300), p,
				0, null, null, -1, -1, 1, null, -1, true, null, null, null, null, null, null, null, null, null, false, -1, null,
				"map", new Hashtable(), (byte) 0);
		Image screen = Image.createImage(240, 320);
		c.paint(screen.getGraphics());
		// the map stops while the image loads, and starts again
		c.stop();
		c.start();
		long end = System.currentTimeMillis() + 10000;
		while ((count(screen, 0xff0000) < 400 || count(screen, 0x0000ff) < 400) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			c.paint(screen.getGraphics());
		}
		// Exactly 400, one 20x20 image each: any image drawn twice or another red or blue pixel
		// fails the test.
		assertEquals(400, count(screen, 0xff0000));
		assertEquals(400, count(screen, 0x0000ff));
		c.release();
	}

	@Test
	public void tilesAreNumberedRowByRowIncludingTheLastPartialOnes() throws Exception {
		// 50x30 in tiles of 20x20: 3 columns and 2 rows, the last of each only partly shown; the
		// same in a width of 25 percent of 200
		tilesAreNumbered(new TileMap("t", 50, (byte) 0, 30, (byte) 0, -1, 20, 20));
		tilesAreNumbered(new TileMap("t", 25, (byte) 1, 30, (byte) 0, -1, 20, 20));
	}

	private static void tilesAreNumbered(TileMap map) throws Exception {
		// Attached with a width of 200, against which the 25 percent of the second map gives 50
		// px.
		map.attach(null, 200, 320);
		Image screen = Image.createImage(50, 30);
		// x,y pairs inside tile i, row by row: columns at 10, 30 and 45 (the last column covers
		// 40..50) and rows at 10 and 25 (the last row covers 20..30), so index = row * 3 + column.
		int[] centres = { 10, 10, 30, 10, 45, 10, 10, 25, 30, 25, 45, 25 };
		int[] pixel = new int[1];
		long end = System.currentTimeMillis() + 10000;
		boolean all = false;
		// The tiles are downloaded in the background, so the test repaints until every centre has
		// its colour or 10 s pass.
		while (!all && System.currentTimeMillis() < end) {
			map.paint(screen.getGraphics(), 0, 0, 50, 30);
			all = true;
			for (int i = 0; i < TILE_COLOURS.length && all; i++) {
				screen.getRGB(pixel, 0, 1, centres[2 * i], centres[2 * i + 1], 1, 1);
				all = (pixel[0] & 0xffffff) == TILE_COLOURS[i];
			}
			Thread.sleep(50);
		}
		for (int i = 0; i < TILE_COLOURS.length; i++) {
			screen.getRGB(pixel, 0, 1, centres[2 * i], centres[2 * i + 1], 1, 1);
			assertEquals("tile " + i, Integer.toHexString(TILE_COLOURS[i]), Integer.toHexString(pixel[0] & 0xffffff));
		}
		map.dispose();
	}
}
