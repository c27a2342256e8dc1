/** 
 * <p>Runs in a separate Thread and controls the animation.</p>
 */
public class Animator extends Thread
{
  
  private static ItemQueue animations;
  public static boolean screenChanged;
  
  /**
   * Creates a new dedicated thread for all canvases
   */
  public Animator() {
    super("AnimationThread");
  }
  
  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  public void run() {
      // Polls every 100 ms while a canvas is current and every 300 ms when none is.
      long time = 100;
    while( true ) {
      try {
        Thread.sleep( time );
        ContentForm canvas = StyleRegistry.currentCanvas;
          if (canvas != null ) {
              if (canvas.flushIfPending() ) {
                  canvas.repaint();
                  time = 100;
              }
              if (animations != null) {
                  // The internal array can have trailing nulls; the first null ends the scan.
                  Object[] objs = animations.getInternalArray();
                  for (int i=0; i<objs.length; i++ ) {
                      Item item = (Item) objs[i];
                      if (item == null) {
                          break;
                      }
                      if (item.animate() ) {
                          item.repaint();
                      }
                  }
              }
              // Once the screen has changed and the canvas is no longer shown, it is dropped so
              // the next pass handles the change.
              if (screenChanged && StyleRegistry.display.getCurrent() != canvas) {
                  StyleRegistry.currentCanvas = null;
              }
        } else {
          if (screenChanged) {
            StyleRegistry.onScreenChanged();
            screenChanged = false;
          }
          time = 300;
        }
      } catch (InterruptedException e ) {
        //just accept and continue
      } catch (Throwable e) {
        Log.log("error", "de.enough.polish.ui.AnimationThread", 145, "unable to animate screen", e );
        e.printStackTrace();
      }
    }
  }
  
  /** 
   * Registers the given item to receive animate() calls.
   * 
   * @param item the item which should be animated by this thread on demand
   */
  public static void register( Item item ) {
    // The list is created lazily; an item already registered is not added twice.
    if (Animator.animations == null) {
      Animator.animations = new ItemQueue();
    } 
    
    if (!Animator.animations.contains(item)) {
        Animator.animations.add(item);
    }
  }
  
  /**
   * Unregisters this item so it will not receive animate() calls anymore.
   * 
   * @param item the item which should not be animated any longer.
   */
  public static void unregister( Item item ) {

      if ( Animator.animations != null ) {
          Animator.animations.remove(item);
      }
  }

}
