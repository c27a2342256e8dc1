/*
 * Paints a filled rectangle framed by borderWidth nested one-pixel outlines. Both Colour sources
 * become RGB ints on the first paint and are then released, so later paints use only the cached
 * ints.
 */
import javax.microedition.lcdui.Graphics;

public class BorderPainter extends Background
{
	private int fillColor;
	private Colour fillColorSource;
	private int borderColor;
	private Colour borderColorSource;
	private boolean initialized;
	
	public BorderPainter(Colour fillColor, Colour borderColor, int borderWidth)
	{
		this.fillColorSource = fillColor;
		this.borderColorSource = borderColor;
		this.borderWidth = borderWidth;
		
		initialized = false;
	}

	public void paint(int x, int y, int width, int height, Graphics g)
	{
		if (!initialized)
		{
			fillColor = fillColorSource.getRgb();
			borderColor = borderColorSource.getRgb();
			initialized = true;
			
			fillColorSource = null;
			borderColorSource = null;
		}
		
		
		g.setColor(fillColor);
		// drawRect covers width+1 by height+1 pixels, so the fill is enlarged to match it.
		g.fillRect(x, y, width+1, height+1);

		g.setColor(borderColor);
		g.drawRect(x,y, width , height);
		
		if (borderWidth > 1)
			for (int i = borderWidth-1; i > 0; i--)
			{
				// For example, borderWidth 3 adds outlines inset by 2 and by 1.
				g.drawRect(x+i,y+i, width-(2*i), height-(2*i));
			}
	}
	
	public BorderPainter()
	{
	}
	
}
