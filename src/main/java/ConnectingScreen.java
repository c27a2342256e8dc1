import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ConnectingScreen implements ScreenElement {
	private Image spinnerImage;

	private Bitmap textFont; // "Connecting" text and "Quit" text
	private int textHeight = 30;

	private ImageTextLayout statusLabel = null;
	private ImageTextLayout quitButton = null;

	private int width = 0;
	private int height = 0;
	
	private String spinnerPath = "/spinner.png";
	private int spinnerSize = 12;
	private final SocketConnectionManager manager;
	
	public ConnectingScreen(SocketConnectionManager manager){
		this.manager = manager;
		
		try{
			spinnerImage = Image.createImage("/back.png");
			
			// Load font
			textFont = Bitmap.load("/white-small.bmf");
		}catch(IOException e){
			Log.log("error", "com.service2media.m2active.SocketConnectionManager", 968, "IOE while instantiating connection screen");
			
			M2Active.getInstance().showFatalError("Fatal scm init", true);
		}
	}
	
	public boolean animate() {
		// Keeps animating only while a connect attempt is running.
		if(manager.connecting){
			return true;
		}else{
			return false;
		}
	}

	public boolean keyPressed(Canvas canvas, int keyCode) {
		if(canvas.getGameAction(keyCode) == Canvas.FIRE){
			quit();
			
			return true;
		}else{
			return false;
		}
	}

	public boolean keyRepeated(Canvas canvas, int keyCode) {
		return false;
	}

	public boolean keyReleased(Canvas canvas, int keyCode) {
		return false;
	}

	private void quit(){
		// Stop connection attempts and exit
		synchronized(manager.lock){
			manager.connecting = false;
			// Setting connected to true ends the retry loop in the connector task even though no
			// socket is open.
			manager.connected = true; // Stop connection attempts
		}
		
		// Drop the quit label
		quitButton = null;
		
		// Exit midlet
		M2Active.getInstance().handleCommand("EXIT");
		
		try{
			// Cancel all downloads, if any (there might be none)
			Downloader.cancelAll();
		}catch(Throwable t){
			// Can't really do anything about it if this fails
		}
	}
	
	public void paint(Graphics g) {
		try{
			g.setColor(255, 255, 255); // White background
			g.fillRect(0, 0, width, height);
			
			if(spinnerImage != null){
				g.drawImage(spinnerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

			int spriteHeight = 0;
			
			if(manager.connecting){
				SpriteEntry spinner = SpriteCache.getInstance().loadSprite(spinnerPath, spinnerSize, this);
				int spriteWidth = spinner.width;
				spriteHeight = spinner.height;
				
				// Set sprite in center
				if(spinner.sprite != null){
					spinner.sprite.setPosition((width - spriteWidth) / 2, (height - spriteHeight) / 2);

					// Draw sprite
					spinner.sprite.paint(g);
				}
			}
			
			// Draw text

			if(statusLabel != null){
				int centerX = width / 2;
				// The status text sits 10 pixels above the spinner, which is centered vertically.
				int centerY = (height - spriteHeight) / 2 - 10 - statusLabel.getTotalHeight();
				
				statusLabel.draw(centerX, centerY, g);
			}

			if(quitButton != null){
				int centerX = width / 2;
				int centerY = height - 2 - quitButton.getTotalHeight();
				
				quitButton.draw(centerX, centerY, g);
			}
			
		}catch(Exception e){
			// Drop this
		}
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;

		// Update fonts when we know how wide the screen is
		// These need to be created again as the width changes to reflow the text
		if(textFont != null){
			String connecting = "";
			
			if(manager.signalLost){
				connecting = "Connection lost, no radio signal. Reconnecting...";
			}else{
				connecting = "Connecting";
			}
			
			statusLabel = textFont.layout(connecting);
			// Lines wrap to the screen width minus a 10 pixel margin.
			statusLabel.layout(width - 10, width - 10, 2, 1);

			quitButton = textFont.layout("Quit while connecting");
			quitButton.layout(width - 10, width - 10, 2, 1);

			// Find height
			textHeight = quitButton.getTotalHeight();
		}
	}

	public void onShow() {
		M2Active.getInstance().resumeScene();
		
		UpdateScheduler.getInstance().register(this);
		UpdateScheduler.getInstance().activate(this);
		UpdateScheduler.getInstance().requestUpdate();
	}
	
	public void onHide(){
		UpdateScheduler.getInstance().deactivate(this);
		UpdateScheduler.getInstance().unregister(this);
		
		M2Active.getInstance().pauseScene();
		
		UpdateScheduler.getInstance().requestUpdate();
	}
	

}
