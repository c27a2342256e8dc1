/*
 * Shows an animated spinner sprite taken from SpriteCache by path, with frame size 12. It is
 * centered in the painted area and sized by the constructor's width and height. paint and animate
 * look the sprite up again each time and do nothing after release. All three lock the item, so a
 * release cannot fall between the released check and a lookup.
 */
import javax.microedition.lcdui.Graphics;

public class SpinnerItem extends BaseItem {
  private String spinnerPath = "/spinner.png";
  private int frameSize = 12;
  private int width = 0;
  private int height = 0;

  private boolean active = true;
  private volatile boolean released = false;


  public SpinnerItem(int width, int height) {
    super(null);
    this.width = width;
    this.height = height;
  }


  public synchronized void release() {
    released = true;
    SpriteCache.getInstance().releaseSprite(spinnerPath, this);
  }


  public int computeHeight(int width) {
    return height;
  }


  public int computeWidth(int width) {
    return this.width;
  }


  public void paint(Graphics g, int width, int height) {
    synchronized (this) {
      if (!released) {
        SpriteEntry spinner = null;

        spinner = SpriteCache.getInstance().loadSprite(spinnerPath, frameSize,
            this);

        if (spinner.sprite != null) {
          // Centering: in a 40 pixel wide area a 12 pixel wide sprite gets x = (40 - 12) / 2 = 14.
          spinner.sprite.setPosition((width - spinner.width) / 2,
              (height - spinner.height) / 2);
          spinner.sprite.paint(g);
        }
      }
    }
  }


  public boolean animate() {
    synchronized (this) {
      if (!released) {
        SpriteEntry entry = SpriteCache.getInstance().loadSprite(spinnerPath,
            frameSize, this);

        // Returning true asks for further animation ticks only while the sprite exists and the
        // item is active.
        if ((entry.sprite != null) && active) {
          relayout();

          return true;
        }
      }

      return false;
    }
  }
}
