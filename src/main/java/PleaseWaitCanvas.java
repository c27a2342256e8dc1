/*
 * A wait screen that paints a listener's screen, then the form, then an animated sprite on top,
 * and repaints itself every 200 ms from its own thread while running. start sets running and
 * launches that thread; stop clears running, which ends the loop after its current sleep, and
 * drops the screen and sprite. paint draws nothing before start, and the sprite sheet is read from
 * the "/sprite.png" resource as one column of three frames.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class PleaseWaitCanvas extends ContentForm implements Runnable
{
	private int canvasWidth;
	private int canvasHeight;
	private CanvasListener screen;
	
    // Sprite animation fields
	private Sprite sprite;
	/**
	 * -1 means centre the sprite on the canvas; other negative values are measured back from the
	 * right or bottom of the content area in paint.
	 */
	private int spriteX = -1;
	private int spriteY = -1;
	private int frameWidth;
	private int frameHeight;
	private int halfSpriteWidth;
	private int halfSpriteHeight;
    private boolean reversing;
    private boolean looping;
    
    /**
     * Volatile because start and stop write it on the caller's thread while run reads it on the
     * repaint thread.
     */
    private volatile boolean running; 

    /**
     * Creates the wait screen and loads the animation sprite.
     * 
     * @param cl the listener painted beneath the animation
     * @param anim the content configuration of the form
     */
	public PleaseWaitCanvas( CanvasListener cl, Style anim )
	{
		super( "", anim, true );
		this.screen = cl;
		canvasWidth = this.getWidth();
		canvasHeight = this.getHeight();

		// set sprite defaults
		sprite = null;
		Image spriteImage;
		
		// If the resource cannot be read, sprite stays null and paint simply skips the animation.
		try
		{
			// load image and trim it
			spriteImage = Image.createImage("/sprite.png");
			frameWidth = spriteImage.getWidth();
			// The sheet holds three frames stacked vertically, e.g. a 32x96 image gives 32x32
			// frames.
			frameHeight = spriteImage.getHeight() / 3;
            sprite = new Sprite(spriteImage, frameWidth, frameHeight);

            halfSpriteWidth = frameWidth / 2;
            halfSpriteHeight = frameHeight / 2;
            
            looping = false;

        }
		catch (IOException ex)
        {
        }
        
        running = false;
    }

   	public void paint( Graphics g )
	{
       // Nothing is painted until start sets running, and nothing after stop.
       if ( !running )
           return;
		
		try
		{
			if ( screen != null ) screen.paint(g);
			
			super.paint( g );
            
            if (sprite != null)
            {
                // Default position centres the frame, e.g. a 240x320 canvas and a 32x32 frame give
                // oX=104, oY=144.
                int oX = canvasWidth / 2 - halfSpriteWidth;
                int oY = canvasHeight / 2 - halfSpriteHeight;
                
                if (spriteX != -1) 
                	oX = spriteX >= 0 ? spriteX : this.contentWidth + (spriteX);
                if (spriteY != -1) 
                	oY = spriteY >= 0 ? spriteY : this.contentHeight + (spriteY);

                g.translate(oX, oY);

                sprite.paint(g);

                // Translating by the negated current translation returns the origin to 0,0,
                // undoing every translation, not just oX and oY.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                
                // animate the frames when looping
                if (looping)
                {
                    // change the animation direction when we have reached either end
                    if (sprite.getFrame() + 1 >= sprite.getFrameSequenceLength()) reversing = !reversing;
                    else if (sprite.getFrame() == 0 && reversing) reversing = !reversing;
                    
                    // With looping the three frames play 0,1,2,1,0,1,2 and so on; each paint
                    // advances one frame, so the pace follows the 200 ms repaint rate.
                    if (reversing) sprite.prevFrame();
                    else sprite.nextFrame();
                }
                else
                {
                    // animate the sprite always forward
                    sprite.nextFrame();
                }
            }
		}
		catch (Exception ex)
		{
		}
	}
    
	public void setStyle( Style item )
	{
		super.setStyle( item );
	}
    
    public void start()
    {
       	running = true;
        new Thread( this ).start();
    }
    
    public void stop()
    {
        // The run loop ends after its current sleep; clearing screen and sprite is safe for paint
        // because both are null-checked there.
        running = false;
        
        screen = null;
        sprite = null;
    }
   
    public void run()
    {
	    try
	    {
		    while ( running )
		    {
				try
				{
					// Sets the repaint period and with it the animation speed, since each paint
					// advances the sprite by one frame.
					Thread.sleep( 200 );
				}
				catch ( InterruptedException ie )
				{
				}
				repaint();
		    }    
       	}
	    catch ( Exception ex )
	    {
		    // Anything thrown in the loop ends the thread and is shown as a fatal error with a
		    // short code prefix.
		    M2Active.getInstance().showFatalError( "PW UCEX: " + ex.getMessage(), false );
	    }
	    catch ( Error er )
	    {
		    M2Active.getInstance().showFatalError( "PW UCER: " + er.getMessage(), false );
	    }
    }
    

	public String getStyleName() {
		return "PleaseWaitCanvasTransparentStyle";
	}

    public void setScreen( CanvasListener screen )
    {
    	this.screen = null;
    	this.screen = screen;
    }
}
