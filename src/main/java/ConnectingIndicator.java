import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ConnectingIndicator implements ScreenElement {
	private String imagePath;
	private int spriteSize;
	private int offsetX;
	private int offsetY;
	private int width;
	private int height;
	private final SocketConnectionManager manager;
	
	ConnectingIndicator(SocketConnectionManager manager){
		super();
		
		this.manager = manager;
		
		imagePath = "/connecting.png";
		spriteSize = 10;

		offsetX = -20;
		offsetY = 7;
	}
	
	public boolean animate() {
		return true;
	}

	public boolean keyPressed(Canvas canvas, int keyCode) {
		return false;
	}

	public boolean keyRepeated(Canvas canvas, int keyCode) {
		return false;
	}

	public boolean keyReleased(Canvas canvas, int keyCode) {
		return false;
	}

	public void paint(Graphics g) {
		try{
			SpriteEntry sprite = SpriteCache.getInstance().loadSprite(imagePath, spriteSize, this);
			
			// Position relative to the screen edges
			
			int x = offsetX; // Negative means "from right edge" 
			int y = offsetY; // Negative means "from bottom edge" 
			
			if(x < 0){
				x = width + x;
			}
			
			if(y < 0){
				y = height + y;
			}
			
			if(M2Active.getInstance().isOverlayShown() == true){
				// Shift a bit further to the left if an overlay is visible - 
				// note that this is quite hard coded
				x -= 20;
			}
			
			sprite.sprite.setPosition(x, y);
			
			sprite.sprite.paint(g);
		}catch(Exception e){
			// Drop it
		}
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void hide() {
		UpdateScheduler.getInstance().unregister(this);
		UpdateScheduler.getInstance().requestUpdate();
	}

	public void show() {
		UpdateScheduler.getInstance().register(this);
		UpdateScheduler.getInstance().requestUpdate();
	}

}
