/*
 * Keeps a map area as a grid of PolyTile objects, lets a canvas draw it, and animates a loading
 * spinner on the tiles. The constructor builds a first grid from the given size. It starts the
 * animation thread only if the spinner image loads. attach then fixes the final pixel size from
 * percentages or the aspect ratio and rebuilds the grid if the tile count changes. paint sorts
 * each tile into drawn, preloaded or reset. run pushes spinner frames to the tiles every 100 ms
 * until dispose sets the stop flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TileMap implements Runnable {
	private MapCanvas canvas;
	private PolyTile[][] tiles;
	private String mapName;
	public int width;
	/**
	 * A value of 1 means width is a percentage of the width passed to attach, which converts it
	 * once and then sets this to 0.
	 */
	private byte widthIsPercent;
	public int height;
	private byte heightIsPercent;
	/**
	 * A value of -1 means no ratio, so attach derives no missing dimension.
	 */
	private int aspectRatio;
	private int tileWidth;
	private int tileHeight;
	private int columns;
	private int rows;
	private Thread animThread;
	/**
	 * Volatile so the animation thread sees the flag that dispose sets.
	 */
	private volatile boolean stopped;
	private Sprite spinner;
	private int spinnerWidth = 32;
	private int spinnerHeight = 32;

	public TileMap(String name, int initialWidth, byte widthMode, int initialHeight, byte heightMode, int ratio, int tileW, int tileH) {
		mapName = name;
		width = initialWidth;
		widthIsPercent = widthMode;
		height = initialHeight;
		heightIsPercent = heightMode;
		aspectRatio = ratio;
		tileWidth = tileW;
		tileHeight = tileH;
		// Rounds up so partial tiles still get a column, e.g. 250 wide in tiles of 100 gives 3; a
		// non-positive size gives 1.
		if (tileW > 0 && initialWidth > 0)
			columns = (initialWidth + tileW - 1)/tileW; else
			columns = 1;
		if (tileH > 0 && initialHeight > 0)
			rows = (initialHeight + tileH - 1)/tileH; else
			rows = 1;
		tiles = new PolyTile[rows][columns];
		for (int row = 0; row < rows; row++)
			for (int col = 0; col < columns; col++)
				tiles[row][col] = new PolyTile(mapName, col + row*columns, tileW, tileH, this);

		try {
			Image image = Image.createImage("/spinner.png");
			spinner = new Sprite(image, spinnerWidth, spinnerHeight);
			animThread = new Thread(this);
			animThread.start();
		}
		catch (Exception ex) {
			Log.log("error", "com.service2media.m2active.PolyMap", 62, "Cannot create sprite:"+ex.getClass().getName()+"/", ex.getMessage());
		}
	}

	/**
	 * With canvas cleared, later requestRepaint calls do nothing; run leaves its loop at the next
	 * check of stopped.
	 */
	public void dispose() {
		canvas = null;
		stopped = true;
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < columns; j++) {
				tiles[i][j].release();
				tiles[i][j] = null;
			}

	}

	public void setActive(boolean flag) {
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < columns; j++)
				tiles[i][j].setEnabled(flag);

	}

	public void requestRepaint() {
		if (canvas != null)
			canvas.repaint();
	}

	public void attach(MapCanvas mapCanvas, int availableWidth, int availableHeight) {
		canvas = mapCanvas;
		// For example, width 50 with 240 available gives 50*100*240/10000 = 120 pixels.
		if (widthIsPercent == 1 && width > 0) {
			width = (width*100*availableWidth)/10000;
			widthIsPercent = 0;
		}
		if (heightIsPercent == 1 && height > 0) {
			height = (height*100*availableHeight)/10000;
			heightIsPercent = 0;
		}
		// aspect ratio is given in thousandths (width / height * 1000)
		if (aspectRatio != -1)
			if (width != -1 && height == -1)
				height = (1000*width)/aspectRatio;
			else
			if (width == -1 && height != -1)
				width = (aspectRatio*height)/1000;
		// A tile size of -1 makes one tile span the whole dimension.
		if (tileWidth == -1)
			tileWidth = width;
		if (tileHeight == -1)
			tileHeight = height;
		// The grid is made again when the size known only now (percent, aspect ratio) needs more
		// or fewer tiles, e.g. 50 percent of 240 in tiles of 20: 6 columns, not the 3 of 50.
		int newColumns = tileWidth > 0 && width > 0 ? (width + tileWidth - 1)/tileWidth : 1;
		int newRows = tileHeight > 0 && height > 0 ? (height + tileHeight - 1)/tileHeight : 1;
		if (newColumns != columns || newRows != rows) {
			PolyTile[][] grid = new PolyTile[newRows][newColumns];
			for (int row = 0; row < newRows; row++)
				for (int col = 0; col < newColumns; col++) {
					grid[row][col] = new PolyTile(mapName, col + row*newColumns, tileWidth, tileHeight, this);
					grid[row][col].setSprite(spinner, spinnerWidth, spinnerHeight);
				}
			tiles = grid;
			columns = newColumns;
			rows = newRows;
		}
	}

	/**
	 * The rectangle is a view in map coordinates; tile (row, col) starts at col*tileWidth,
	 * row*tileHeight.
	 */
	public void paint(Graphics g, int x, int y, int width, int height) {
		// The preload band is the view widened by one tile on each side, clamped at 0; with x = 50
		// and tiles of 100 it starts at 0.
		int clipX = x - tileWidth;
		if (clipX < 0) {
			clipX = 0;
		}
		int clipY = y - tileHeight;
		if (clipY < 0) {
			clipY = 0;
		}
		// visible tiles are painted, tiles near the view are preloaded, the rest are reset
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				int tileStartX = col * tileWidth;
				int tileStartY = row * tileHeight;
				// The <= test also counts a tile that only touches the view edge as visible.
				if (Math.max(x, tileStartX) <= Math.min(x + width,
						tileStartX + tileWidth)
						&& Math.max(y, tileStartY) <= Math.min(y + height,
								tileStartY + tileHeight)) {
					tiles[row][col].startLoadDeferred();
					tiles[row][col].paintTile(g, tileStartX, tileStartY);
				} else if (Math.max(clipX, tileStartX) <= Math.min(clipX
						+ width + 2 * tileWidth, tileStartX + tileWidth)
						&& Math.max(clipY, tileStartY) <= Math.min(clipY
								+ height + 2 * tileHeight, tileStartY
								+ tileHeight)) {
					tiles[row][col].startLoad();
				} else {
					tiles[row][col].reset();
				}
			}
		}
	}

	public void run() {
		while (!stopped) {
			boolean changed = false;
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < columns; col++) {
					// Every tile gets the current spinner frame, and one repaint is requested only
					// if some tile reports a change.
					// dispose may have cleared the tile meanwhile
					PolyTile tile = tiles[row][col];
					if (tile != null)
						changed |= tile.setSprite(spinner,
								spinnerWidth, spinnerHeight);
				}
			}
			if (changed) {
				requestRepaint();
			}
			try {
				// If sleep throws, nextFrame is skipped for that pass, but the loop keeps running
				// until stopped is set.
				Thread.sleep(100L);
				spinner.nextFrame();
			} catch (Exception ex) {
			}
		}
	}
}
