/*
 * Full-screen canvas drawing /front.img at the top, centred. The image is loaded at construction
 * and after a size change, only if none is held, and dropped on hide; a failed load leaves it
 * null, so nothing is drawn.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements CanvasListener
{
	private Image splashImage;
	
	public SplashCanvas()
	{
		setFullScreenMode(true);
		
		loadSplash();
	}
	
	public void paint(Graphics g)
	{
		// draw splashlogo		
		int offset = getWidth() > 0 ? getWidth()/2 : 0;
		// The HCENTER anchor puts the image's middle at half the width, for example x 120 on a
		// 240-pixel screen.
		if(splashImage != null)
			g.drawImage(splashImage, offset, 0, Graphics.TOP | Graphics.HCENTER);
		
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	}
	
	public void hideNotify()
	{
		splashImage = null;
	}
	
	public void showNotify()
	{
		super.showNotify();
	}
	
	public void sizeChanged(int widht, int height)
	{
		super.sizeChanged(widht, height);
		loadSplash();
	}
	
	public void keyReleased(int keyCode)
	{
		super.keyReleased(keyCode);
	}
	public void keyPressed(int keyCode)
	{
		super.keyPressed(keyCode);
	}
	public void keyRepeated(int keyCode)
	{
		super.keyRepeated(keyCode);
	}
	
	private void loadSplash()
	{
		try
		{
			if(splashImage == null)
			{
				splashImage = Image.createImage("/front.img");
			}
		}
		catch(IOException ioe)
		{
		}
	}
}
