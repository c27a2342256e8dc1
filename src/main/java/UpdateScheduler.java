/*
 * A singleton that keeps a list of overlay elements drawn over the current screen, plus one active
 * modal overlay with a stack of the modals it replaced. The overlay list is guarded by
 * synchronizing on the Vector itself, and register sizes each new overlay to the last size given
 * to setSize. paintOverlays draws the non-modal overlays in list order and then the modal one, so
 * the modal ends up on top. Key events go only to the modal when one is active, and otherwise to
 * every overlay. Overlays of frontOverlayClass, resolved lazily from the class name
 * ConnectingScreen, go to the front of the overlay list and of the modal stack.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class UpdateScheduler {

  /**
   * Created lazily in getInstance without any locking.
   */
  private static UpdateScheduler instance;
  public Vector overlays;
  /**
   * Null when no modal is active; it is read and written without the overlays lock.
   */
  private ScreenElement modalOverlay;
  public Vector modalStack;
  /**
   * The last size given to setSize, and 0 until then; register uses it to size new overlays.
   */
  private int width, height;
  /** Overlays of this class are kept at the start of the lists. */
  public static Class frontOverlayClass;
  
  private UpdateScheduler() {
    this.modalOverlay = null;
    this.overlays = new Vector();
    this.modalStack = new Vector();
  }
  public static UpdateScheduler getInstance () {
    if (instance==null)
      instance = new UpdateScheduler();
    return instance;
  }

  public void register(ScreenElement overlay) {
    synchronized (overlays) {
      // The class is resolved on first use and cached in the static field; loadClass throws
      // NoClassDefFoundError if the name is not found. Overlays inserted at index 0 are painted
      // first, so they lie under overlays registered later.
      if (overlay.getClass().equals(frontOverlayClass==null?(frontOverlayClass=loadClass("ConnectingScreen")):frontOverlayClass))
        overlays.insertElementAt((Object) overlay, 0);
      else
        overlays.addElement((Object) overlay);
    }
    // Sizing happens outside the lock.
    overlay.setSize(width, height);
  }
  
  public void unregister(ScreenElement overlay) {
    synchronized (overlays) {
      overlays.removeElement(overlay);
    }
  }
  
  public void paintOverlays(Graphics graphics) {
        // Clears any translation and clip left by the screen, so every overlay draws in screen
        // coordinates over the full area.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, this.width, this.height);
        synchronized (overlays) {
      for (Enumeration en = overlays.elements(); en.hasMoreElements()  ; ) {     
        ScreenElement overlay = (ScreenElement) en.nextElement();
        // The modal overlay is skipped here even if it is registered, so it is painted only once,
        // last.
        if (overlay != this.modalOverlay)
          overlay.paint(graphics);
        // Reset after each overlay so that one overlay's translation or clip does not carry over
        // to the next.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, this.width, this.height);
      }
      if (modalOverlay!=null)
        modalOverlay.paint(graphics);
    }
  }
  public void setSize(int w, int h) {
    Vector sizes = new Vector();
    synchronized (overlays) {
      try {
        this.width = w;
        this.height = h;
        for (Enumeration en = overlays.elements()  ; en.hasMoreElements()  ; ) {
          Object o = en.nextElement();
          // Null entries are skipped. A Throwable from one overlay is logged and the overlays
          // after it are not resized, though width and height are already stored.
          if (o != null)
            ((ScreenElement) o).setSize(w, h);
        }
      } catch (Throwable e) {Log.logDetail("error", "com.service2media.m2active.Overlays", 98, "Throwable in Overlays sizeChanged ", e.getClass().getName());}
      
    }
  }
  
  public boolean hasActive() {
    boolean hasActive = false;
    synchronized (overlays) {
      for (Enumeration en = overlays.elements()  ; en.hasMoreElements()  ; )
        hasActive |= ((ScreenElement) en.nextElement()).animate();
    }
    return hasActive;
  }
  
  public void activate(ScreenElement overlay) {
    // Example: A is active, then B of another class pushes A to give the stack [A]; then C of the
    // front class inserts B at the start, giving [B, A]. Deactivating C restores A, the last
    // element, and not B.
    if (modalOverlay == null)
      modalOverlay = overlay;
    else {
      // A new frontOverlayClass modal pushes the previous one to the bottom of the stack. deactivate
      // restores from the end.
      if (overlay.getClass().equals(frontOverlayClass==null?(frontOverlayClass=loadClass("ConnectingScreen")):frontOverlayClass))
        modalStack.insertElementAt(modalOverlay,0);
      else
        modalStack.addElement(modalOverlay);
      modalOverlay = overlay;
    }
  }
  
  public void deactivate(ScreenElement overlay) {
    // Only the active modal can be deactivated; any other call is logged and leaves the stack as
    // it is.
    if (modalOverlay == overlay) {
      if (modalStack.size()>0) {
        modalOverlay = (ScreenElement) modalStack.lastElement();
        modalStack.removeElement(modalOverlay);
      } else
        modalOverlay = null;
    } else {
      Log.log("error", "com.service2media.m2active.Overlays", 149, "Cannot unregister someone elses modal overlay");
    }
  }
  
  public boolean dispatchKeyPressed(Canvas canvas, int keycode) {
    boolean positive = false;
    if (modalOverlay!=null) {
      // The modal takes every key: its own result is ignored, true is returned, and the non-modal
      // overlays receive nothing.
      modalOverlay.keyPressed(canvas, keycode);
      return true;
    }
    synchronized(overlays) {
      // Every overlay sees the key, and the result is true if any of them handled it.
      for (Enumeration en = overlays.elements()  ; en.hasMoreElements()  ; )
        positive |= ((ScreenElement) en.nextElement()).keyPressed(canvas, keycode);
    }
    return positive;
  }
  public boolean dispatchKeyReleased(Canvas canvas, int keycode) {
    boolean positive = false;
    if (modalOverlay!=null) {
      modalOverlay.keyReleased(canvas, keycode);
      return true;
    }
    synchronized(overlays) {
      for (Enumeration en = overlays.elements()  ; en.hasMoreElements()  ; )
        positive |= ((ScreenElement) en.nextElement()).keyReleased(canvas, keycode);
    }
    return positive;
  }
  public boolean dispatchKeyRepeated(Canvas canvas, int keycode) {
    boolean positive = false;
    if (modalOverlay!=null) {
      modalOverlay.keyRepeated(canvas, keycode);
      return true;
    }
    synchronized(overlays) {
      for (Enumeration en = overlays.elements()  ; en.hasMoreElements()  ; )
        positive |= ((ScreenElement) en.nextElement()).keyRepeated(canvas, keycode);
    }
    return positive;
  }

  public void requestUpdate () {
    // Only a current screen that is a ContentForm is repainted.
    Displayable current = Display.getDisplay(M2Active.getInstance()).getCurrent();
    if (current instanceof ContentForm)
      ((ContentForm) current).repaint();
  }

  public static Class loadClass(String name) {
    try {
        return Class.forName(name);
     } catch (ClassNotFoundException e ) {
          // The checked exception becomes an error with the same message, so callers need no try
          // block.
          throw new NoClassDefFoundError( e.getMessage() ); 
      }
    }

}
