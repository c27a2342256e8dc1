import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/* Class representing a tile in the tiling pattern, displaying a background image */
public class PolyTile implements ImageCallback {
	// The image file reference
	private String name;
	// Suffix selecting the image variant
	private int variant;
	// Size
	private int width;
	private int height;
	// Notification listener
	private TileMap listener;
	// The image itself
	private Image image;
	// Image loader
	private UrlImageLoader loader;
	// Image loading enabled status
	private boolean enabled = true;
	// Loading state
	private byte state, STATE_IDLE = 0, STATE_LOADING = 1, STATE_LOADED = 2, STATE_PENDING = 3, STATE_READY=4, STATE_FAILED=5;
    // Sprite used to fill the tile when no image is present
	private Sprite sprite;
	private int spriteWidth;
	private int spriteHeight;

	public PolyTile(String name, int variant, int w, int h, TileMap listener) {
		this.name = name;
		this.variant = variant;
		width = w; height = h;
		this.listener = listener;
		state = STATE_IDLE;
	}
	
	// Destroy resources allocated by this tile
	public synchronized void release() {
		// Prevent further updating
		setEnabled(false);
		// Release local resources
		image = null;
		listener = null;
		sprite = null;
	}
	
	/* Enable or suspend tile loading */
	public void setEnabled(boolean enable) {
		enabled = enable;
		if (!enable) {
			// Cancel any pending loader 
			cancelLoad();
			// a tile still loading goes back to idle, so it asks again when shown
			if (state == STATE_LOADING || state == STATE_PENDING)
				reset();
		}
	}
	
	private void cancelLoad() {
		// Cancel any pending loader 
		if (loader != null) {
			try {
				loader.cancel();
				loader = null;
			} catch (Exception e) {
			}
		}
	}

	/* Reset this tile returning it to an idle state. Ensures all resources are
	deallocated if the tile for some reason goes out of view. */
	public synchronized void reset() {
		// The case labels use the raw state numbers: 0 idle, 1 loading, 2 loaded, 3 pending, 4
		// ready.
		switch (state) {
			case 0:
				// Nothing to do
				break;
			// STATE_FAILED is not handled, so a failed tile stays failed after reset.
			case 2:
			case 4:
				// Release the loaded image
				image = null;
				state = STATE_IDLE;
				break;
			case 1:
			case 3:
				cancelLoad();
				state = STATE_IDLE;
				break;
		}
	}
	
	/* Tile is now visible on screen, start Loading the tile background */
	public synchronized void startLoad() {
		switch (state) {
			case 0:
				// First time load attempted
				if (loadTile()) {
					state = STATE_LOADED;
				} else if (state != STATE_FAILED) {
					// Only progress to loading state if not in error
					state = STATE_LOADING;
				}
				break;
			case 3:
				// Switch from deferred paint to paint now
				state = STATE_LOADING;
				break;
			case 4:
				// Already loaded, queued for repaint, switch to repaint immediate
				state = STATE_LOADED;
				break;
		}
	}

	
	/* Tile is now visible on screen, start Loading the tile background (queued render) */
	public synchronized void startLoadDeferred() {
		switch (state) {
			case 0:
				// First time load attempted
				if (loadTile()) {
					state = STATE_READY;
				} else if (state != STATE_FAILED) {
					// Only progress to loading state if not in error
					state = STATE_PENDING;
				}
				break;
			case 1:
				// Switch from paint now to deferred paint
				state = STATE_PENDING;
				break;
			case 2:
				// Already loaded with immediate rendering, switch to deferred rendering.
				state = STATE_READY;
				break;
		}
	}
	
	/* Perform the load */
	private boolean loadTile() {
		// A disabled or nameless tile reports success without loading, so callers treat it as
		// done.
		if (name != null && enabled) {
			if (loader != null) {
				// Cancel any initial load currently in progress.
				loader.cancel();
				loader = null;
			}
			loader = new UrlImageLoader();
			// Load the image for this tile's name and variant
			try {
				// A non-null return means the image was available at once; null means the loader
				// calls back later.
				image = loader.loadImageWithPrefix("/poly/240x320/",name+"."+variant, this);
			} catch (IOException e) {
				Log.log("error","com.service2media.m2active.PolyTile",169,"Tile load error:", e.getMessage());
				state = STATE_FAILED;
				return false;
			} catch (TransferException te) {
				Log.log("error","com.service2media.m2active.PolyTile",174,"Tile load error 2:", te.getMessage());
				state = STATE_FAILED;
				return false;				
			}
			return (image != null);
		} else {
			return true;
		}
	}

	/* Callback for when load is complete */
	public void onImageLoaded(Image img, String url) {
		// We do work asynchronously on the transfer thread, need to sequence correctly
		synchronized (this) {
			// If the tile was reset meanwhile (idle), the delivered image is dropped.
			if (state == STATE_LOADING) {
				// Immediate render
				this.image = img;
				state = STATE_LOADED;
			} else if (state == STATE_PENDING) {
				// Deferred rendering
				this.image = img;
				state = STATE_READY;
				listener.requestRepaint();
			}
			loader = null;
		}
	}
	
	public void onError(int errorCode, String url) {
		// We do work asynchronously on the transfer thread, need to sequence correctly
		synchronized (this) {
			// Request repaint, but only for deferred load requests
			if (state == STATE_PENDING) {
				listener.requestRepaint();
			}
			// If we have a loading issue, abort and hide this item
			state = STATE_FAILED;
			loader = null;
		}
	}

	/* Paint this tile object on the provided graphics object at the provided coordinates */
	public void paintTile(Graphics g, int tx, int ty) {
		if (state != STATE_FAILED) {
			if (image != null) {
				g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
			} else if (name != null && sprite != null) {
				// No image available, fill with the sprite (once the animation thread has set it)
				for (int y = ty; ((y + spriteHeight) < (ty + height)); y+=(2*spriteHeight)) {
					for (int x = tx; ((x + spriteWidth) < (tx + width)); x+=(2*spriteWidth)) {
						sprite.setRefPixelPosition(x, y);
						sprite.paint(g);
					}					
				}
			}
		} else {
			// Draw cross-through on top of error image
			g.setColor(0xffffff);
			g.fillRect(tx, ty, width, height);
			g.setColor(0xff0000);
			g.drawLine(tx, ty, tx+width, ty+height);
			g.drawLine(tx+width, ty, tx, ty+height);
		}
	}
	
	/* Set the sprite used to fill this tile while no image is present, along
	with its step sizes. Returns true if the sprite will be used for painting. */
	public boolean setSprite(Sprite sprite, int spriteWidth, int spriteHeight) {
		this.sprite = sprite;
		this.spriteWidth = spriteWidth;
		this.spriteHeight = spriteHeight;
		// Returns true only while no image is loaded and the tile has a name, which is when
		// paintTile uses the sprite.
		if (this.image == null && name != null) {
			return true;
		} else {
			return false;
		}
	}
}
