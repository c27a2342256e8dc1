/*
 * Shares sprites loaded from image resources among owners, keyed by resource URL, and advances
 * each cached sprite one frame per scheduler tick. Loading the first sprite registers the cache
 * with the UpdateScheduler. Releasing the last one clears the flag, so the next animate call
 * unregisters it. Loading, releasing and the frame loop all lock the same instance.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteCache implements ScreenElement
{
	private volatile boolean registered = false;
	
	private static SpriteCache instance = new SpriteCache();
	
	private Hashtable sprites = new Hashtable();
	
	private SpriteCache()
	{
		
	}
	
	public static SpriteCache getInstance()
	{
		return instance;
	}
	public synchronized SpriteEntry loadSprite(String url, int frameCount, Object owner)
	{
		SpriteEntry entry = (SpriteEntry) sprites.get(url);
		if(entry == null)
		{
			try
			{
				Image img = Image.createImage(url);
				int w = img.getWidth();
				// Frames are stacked vertically, so a 64-pixel-tall image with frameCount 4 yields
				// 16-pixel frames.
				int h = img.getHeight() / frameCount;
				Sprite sprite = new Sprite(img, w, h);
				entry = new SpriteEntry();
				entry.sprite = sprite;
				entry.width = w;
				entry.height = h;
				sprites.put(url, entry);
				
				if(!registered)
				{
					registered = true;
					UpdateScheduler.getInstance().register(this);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Owners are stored as keys, so an owner that loads the same URL twice counts once and a
		// single release frees it.
		entry.owners.put(owner, owner);
		return entry;
	}
	
	public synchronized void releaseSprite(String url, Object owner)
	{
		SpriteEntry entry = (SpriteEntry) sprites.get(url);
		if(entry != null)
		{
			entry.owners.remove(owner);
			if(entry.owners.isEmpty())
			{
				sprites.remove(url);
				if(sprites.size() == 0)
				{
					registered = false;
				}
			}
		}
	}
	
	public boolean animate()
	{
		if(registered)
		{
			synchronized (this)
			{
				try
				{
					Enumeration e = sprites.elements();
					while(e.hasMoreElements())
					{
						SpriteEntry entry = (SpriteEntry) e.nextElement();
						entry.sprite.nextFrame();
					}
				}
				catch (Exception e)
				{
					// do nothing
				}
			}
			// Stays registered while any sprite is cached, and errors while stepping frames are
			// ignored.
			return true;
		}
		else
		{
			UpdateScheduler.getInstance().unregister(this);
			return false;
		}
	}
	
	/**
	 * Key events are never consumed.
	 */
	public boolean keyPressed(Canvas canvas, int keyCode)
	{
		return false;
	}

	public boolean keyReleased(Canvas canvas, int keyCode)
	{
		return false;
	}

	public boolean keyRepeated(Canvas canvas, int keyCode)
	{
		return false;
	}
	
	public void paint(Graphics canvas)
	{
		
	}
	
	public void setSize(int w, int h)
	{
		
	}
}
