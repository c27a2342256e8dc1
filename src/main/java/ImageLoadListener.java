import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
   Receives the loaded images and sprites and stores them in the ImageCache.
*/

public class ImageLoadListener
implements SpriteHandler {
   private ImageLoadListener() {

   }


   // callback for sprites: kept only while the key is referenced, counted once per key
   public void applySprite(Sprite sprite, String key) {
      synchronized (ImageCache.getLock()) {
         if (ImageCache.getRefCounts().get(key) != null) {
            // put returns the previous value. A slot is counted only when a sprite replaces
            // something other than a sprite, so each key is counted once.
            if (!(ImageCache.getImages().put(key, sprite) instanceof Sprite))
               ImageCache.allocateSpriteSlot();
            ImageCache.requestRedraw();
         }
      }
   }


   public void onError(int errorCode, String key) {
      // The key stays referenced but has no image.
      ImageCache.getLoaders().remove(key);
   }


   // callback for classic images
   public void onImageLoaded(Image image, String key) {
      synchronized (ImageCache.getLock()) {
         ImageCache.getLoaders().remove(key);
         // An image for a key released in the meantime is dropped.
         Object value = ImageCache.getRefCounts().get(key);
         if (value != null) {
            ImageCache.getImages().put(key, image);
            ImageCache.requestRedraw();
         }
      }
   }

   public ImageLoadListener(ImageCacheArg marker) {
      this();
   }
}
