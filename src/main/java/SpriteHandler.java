/*
 * Extends the image callback with a method taking a Sprite and a url.
 */
import javax.microedition.lcdui.game.Sprite;

public interface SpriteHandler extends ImageCallback {
    
    public abstract void applySprite(Sprite sprite, String url);
    

}
