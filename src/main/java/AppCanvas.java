/*
 * Base full-screen canvas that hosts one CanvasListener screen. start() stores the screen, the
 * display, the size, the snapshot and buffer images and the displayable to go back to, then makes
 * this canvas current. Key events are passed to the screen, which then repaints into the buffer
 * image. Each run() call either asks for a repaint while shouldContinue() holds, or clears the
 * held references and restores the previous displayable.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas used to display a CanvasListener-based component.
 * Subclasses must implement shouldContinue() and paint().
 */
public abstract class AppCanvas extends Canvas implements Runnable {

	public Display display;
	public CanvasListener currentScreen;
	public Image snapshot, buffer;
	public int width, height;
	public Displayable previous;
	
	// We initialise fullscreen mode here, subclasses need to handle the other properties
	public AppCanvas() {
		setFullScreenMode(true);
	}
	
	/**
	 * Every field is assigned before setCurrent, so a paint or key event that arrives once the
	 * canvas is shown finds the screen and buffer already set.
	 */
	public void start(Style config, Display display, int width, int height, Image snapshot, Image buffer, CanvasListener scr, Displayable previous) {
		this.width = width;
		this.height = height;
		this.display = display;
		this.currentScreen = scr;
		this.previous = previous;
		this.snapshot = snapshot;
		this.buffer = buffer;
		display.setCurrent(this);
	}
	
	public abstract boolean shouldContinue();

	public abstract void paint(Graphics g);
	
	public void showNotify() {
		
	}
	
	public void hideNotify() {
		
	}

	public void sizeChanged(int w, int h) {
		
	}
	
	public void keyRepeated(int keyCode) {
		// The fields are read into locals once, so the null check and both calls use the same
		// screen and buffer even if run() clears the fields between them.
		CanvasListener sc = currentScreen;
		Image img = buffer;
		if (sc != null) {
			sc.keyRepeated(keyCode);
			sc.paint(img.getGraphics());
		}				
	}
	
	public void keyReleased(int keyCode) {
		CanvasListener sc = currentScreen;
		Image img = buffer;
		if (sc != null) {
			sc.keyReleased(keyCode);
			sc.paint(img.getGraphics());
		}
	}
	
	public void keyPressed(int keyCode) {
		CanvasListener sc = currentScreen;
		Image img = buffer;
		if (sc != null) {
			sc.keyPressed(keyCode);
			sc.paint(img.getGraphics());
		}
	}
	
	public void run() {
		// Teardown happens once: afterwards currentScreen is null, so later run() calls take
		// neither branch and do nothing.
		if (currentScreen != null && shouldContinue()) {
			repaint();
		} else {
			if (currentScreen != null) {
				this.snapshot = null;
				this.buffer = null;
				this.currentScreen = null;
				Display d = this.display;
				this.display = null;
				Displayable prev = this.previous;
				this.previous = null;
				// Release the references held for the screen
				System.gc();
				// Return to the previous displayable
				if (prev != null) {
					// The display was copied into d before its field was cleared, so it is still
					// available to switch back here.
					d.setCurrent(prev);
				}
				System.gc();
			} 
		}
	}


}
