import java.util.Hashtable;

import javax.microedition.lcdui.game.Sprite;

/**
 * One shared sprite of SpriteCache: the sprite, its frame size and the owners using it.
 */
public class SpriteEntry {
	public Sprite sprite;
	public int width;
	public int height;
	public Hashtable owners = new Hashtable();
}
