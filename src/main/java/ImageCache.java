import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static, reference-counted image cache shared by all flows. One instance is registered with the
 * UpdateScheduler so animate() runs on each tick.
 */
public class ImageCache implements ScreenElement {
   private static Object lock; // guards the image tables
   private static Hashtable images; // loaded Image or Sprite objects, by key
   private static Hashtable refCounts; // reference counts of the images, by
   // key
   private static Hashtable loaders; // The Image loaders that load the images
   private static ImageLoadListener listener; // callback for loading images
   private static Vector observers;
   private static volatile boolean running;
   private static volatile ImageStreamLoader flowLoader;
   private static volatile boolean initialized;
   private static OperationQueue scheduler; // queue for decoding tasks
   private static boolean paused; // sprites are not animated while set
   private static int spriteCount;
   private static boolean dirty; // set to true when the image cache
   // has changed
   private static ImageCache instance; // registered as an overlay with the
   // update scheduler

   static {
      lock = new Object();
      images = new Hashtable();
      refCounts = new Hashtable();
      loaders = new Hashtable();
      listener = new ImageLoadListener(null); // callback for loading images
      observers = new Vector();
      running = true;
      initialized = false;
      scheduler = new OperationQueue(M2Active.getInstance(), 2);
      paused = false;
      spriteCount = 0;
      dirty = false;
      instance = new ImageCache();

      // register as an overlay so that animate() is called on each tick,
      // and create the loader for media and smile images
      synchronized (ImageCache.class) {
         if (!initialized) {
            UpdateScheduler.getInstance().register(instance);
            flowLoader = new ImageStreamLoader(null);
            initialized = true;
         }
      }
   }


   // returns the cached Image or Sprite object of the key, or null
   public static Object getImage(String imageKey) {
      if (imageKey == null) {
         return null;
      }

      return images.get(imageKey);
   }


   // media: and smile: images are requested from the server,
   // other images are loaded locally
   public static void loadImage(String key) {
      Thread.yield();

      synchronized (lock) {

         int val = 0;
         Object valObj = refCounts.get(key);

         // A key already referenced is only counted again; its image is not requested a second
         // time.
         if (valObj != null) {
            val = ((Integer) valObj).intValue();

         }
         else if (key.startsWith("media:") || key.startsWith("smile:")) {
            flowLoader.request(key);
         } else {
            // local image
            try {
               UrlImageLoader loader = new UrlImageLoader();

               // Only an image returned at once is stored here. One delivered later goes through
               // the listener, which keeps it only while the key is still referenced.
               Image image = loader.loadImage(key, listener);
               if (image != null) {
                  loaders.put(key, loader);
                  images.put(key, image);
                  ImageCache.markDirty();
               }
            } catch (IOException e) {
            } catch (TransferException e) {
            }

         }

         val++; // increase reference to the loaded data

         refCounts.put(key, new Integer(val));
      }
   }


   // drops one reference to the image of the given key and removes it from
   // the cache when no references are left
   public static void releaseImage(String imageKey) {
      synchronized (lock) {
         // Starting at 1 lets an unknown key fall through to the removal path, which then finds
         // nothing to remove.
         int val = 1;
         Object valObj = refCounts.get(imageKey);
         if (valObj != null) {
            val = ((Integer) valObj).intValue();
         }

         val--; // decrease reference to this data
         if (val == 0) {
            refCounts.remove(imageKey);
            Object img = images.remove(imageKey);

            if (img instanceof Sprite) {
               // Keeps spriteCount in step with allocateSpriteSlot so animate() stops reporting
               // activity when the last sprite goes.
               spriteCount--;
            }

            if (loaders.get(imageKey) != null) {
               ((UrlImageLoader) loaders.get(imageKey)).cancel();
               loaders.remove(imageKey);
            }
         } else {
            refCounts.put(imageKey, new Integer(val));
         }
      }
   }


   private static void markDirty() {
      dirty = true;
   }


   public static void addObserver(RichTextFlow observer) {
      synchronized (observers) {
         observers.addElement(observer);
      }
   }


   public static void removeObserver(RichTextFlow observer) {
      synchronized (observers) {
         observers.removeElement(observer);
      }
   }


   // stop the animation and the decoding queue
   public static void shutdown() {
      UpdateScheduler.getInstance().unregister(instance);

      running = false;
      scheduler.stop();
   }


   // advances all cached sprites by one frame and notifies the observers
   // when the cache has changed. Returns true while sprites are cached.
   public boolean animate() {
      if (running && !paused) {
         synchronized (lock) {
            Enumeration enumerator = images.elements();

            while (enumerator.hasMoreElements()) {
               Object object = enumerator.nextElement();

               if (object instanceof Sprite) {
                  ((Sprite) object).nextFrame();
               }
            }
         }

         // Observers are notified at most once per tick, however many changes were made.
         if (dirty) {
            dirty = false;

            synchronized (observers) {
               Enumeration enumerator = observers.elements();

               while (enumerator.hasMoreElements()) {
                  ((RichTextFlow) enumerator.nextElement()).notifyListeners();
               }
            }
         }
      }

      return !paused && spriteCount > 0;
   }


   // keys are not handled
   public boolean keyPressed(Canvas canvas, int keyCode) {
      return false;
   }


   public boolean keyRepeated(Canvas canvas, int keyCode) {
      return false;
   }


   public boolean keyReleased(Canvas canvas, int keyCode) {
      return false;
   }

   // nothing to do in paint() or setSize()
   public void paint(Graphics g) {

   }


   public void setSize(int width, int height) {

   }


   /**
    * Code that touches the images, refCounts or loaders tables must hold this lock.
    */
   public static Object getLock() {
      return lock;
   }


   public static int allocateSpriteSlot() {
      // Returns the count before the increment.
      return spriteCount++;
   }


   /**
    * Returns the live table, not a copy.
    */
   public static Hashtable getImages() {
      return images;
   }


   public static void requestRedraw() {
      markDirty();
   }


   public static Hashtable getLoaders() {
      return loaders;
   }


   public static Hashtable getRefCounts() {
      return refCounts;
   }


   public static OperationQueue getScheduler() {
      return scheduler;
   }


   public static ImageLoadListener getListener() {
      return listener;
   }
}
