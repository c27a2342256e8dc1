import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shared screen that paints a background image, an optional sprite and a caption, and forwards key
 * presses to its Scene.
 */
public class PhotoView extends ContentForm {

    private String loadingText = "Loading...";
    private Scene scene;
    private int bgColor;
    /**
     * This is the single shared view that obtain hands out. It outlives each scene.
     */
    public static PhotoView instance;
    public boolean shown;
    private volatile boolean imageLoaded;
    private Sprite sprite;
    private int spriteX, spriteY;
    private String caption;
    private boolean spriteVisible;

    /**
     * Reuses the one instance if it exists: it rebinds the scene and bgColor, drops the old
     * sprite and reapplies the style. Otherwise it builds a new one. This is not synchronized.
     */
    public static PhotoView obtain(Scene scene, int bgColor, Style style) {
        if (null == instance)
            instance = new PhotoView(scene, bgColor, style);
        else {
            instance.scene = scene;
            instance.bgColor = bgColor;
            // Without this, the previous scene's sprite would keep painting until setSprite is
            // called.
            instance.sprite = null;
            ScreenHelper.setStyle(instance, style);
        }
        return instance;
    }

    public PhotoView(Scene scene, int bgColor, Style style) {
        super("", style, true);
        this.shown = false;
        this.caption = null;
        this.spriteVisible = true;
        this.scene = scene;
        this.bgColor = bgColor;
        this.imageLoaded = false;
    }

    /**
     * A null image clears the loaded flag, so paint then skips the background and sprite. A
     * non-null image sets the flag and repaints. The background is only updated when it is an
     * ImageBackground.
     */
    public void setImage(Image image) {
        if (null == image)
            imageLoaded = false;
        // Even a null image is passed on to an image background.
        if (ScreenHelper.getStyle(this).background instanceof ImageBackground)
            ((ImageBackground) ScreenHelper.getStyle(this).background).setImage(image);
        if (null != image) {
            this.imageLoaded = true;
            this.repaint();
        }
    }

    /**
     * A negative spriteX or spriteY counts back from the right or bottom edge. For example, -40 on
     * a 240-wide screen gives x 200. The sprite must not be null.
     */
    public void setSprite(Sprite sprite) {
        this.sprite = sprite;
        int x = spriteX, y = spriteY;
        if (spriteX < 0) x += screenWidth;
        if (spriteY < 0) y += screenHeight;
        this.sprite.setPosition(x, y);
    }

    /**
     * The background and sprite are drawn only once an image has loaded. The caption is drawn
     * either way, centred 12 pixels below the top of the content (under the title).
     */
    public void paint(Graphics g) {
        if (this.imageLoaded) {
            // the photoscene's bgcolor, painted under the photo
            g.setColor(bgColor);
            // The fill comes before super.paint so the style's background and the photo draw over
            // the colour.
            g.fillRect(0, 0, getWidth(), getHeight());
            super.paint(g);
            if (spriteVisible && sprite != null)
                sprite.paint(g);
        }
        if (this.caption != null) {
            g.setColor(0x00000000);//Color.BLACK
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(caption, getWidth() / 2, contentY + 12, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void setLoadingText(String text) {
        this.loadingText = text;
        this.repaint();
    }

    public void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        // The scene receives every key press after the form's own handling. scene is set both by
        // the constructor and by obtain.
        this.scene.handleKey(keyCode, getGameAction(keyCode));
    }

    public void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    public void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
    }

    public void showNotify() {
        super.showNotify();
    }

    public void hideNotify() {
        super.hideNotify();
    }

    /**
     * Repositions the sprite with the same edge-relative rule, because screenWidth and
     * screenHeight change with the size.
     */
    public void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
        // The scene is told about the resize first, then the sprite is placed for the new screen
        // size.
        if (scene instanceof PhotoScene)
            ((PhotoScene) scene).onResize(w, h);
        if (sprite != null) {
            int x = spriteX, y = spriteY;
            if (spriteX < 0) x += screenWidth;
            if (spriteY < 0) y += screenHeight;
            sprite.setPosition(x, y);
        }
    }

    public String getTypeName() {
        return "PhotoCanvasStyle";
    }

    public void setStyle(Style style) {
        // The sprite gets the same edge-relative placement again after the style is applied.
        super.setStyle(style);
        if (sprite != null) {
            int x = spriteX, y = spriteY;
            if (spriteX < 0) x += screenWidth;
            if (spriteY < 0) y += screenHeight;
            sprite.setPosition(x, y);
        }
    }

    /** The app is paused: the viewer counts as not shown until resume. */
    public void pause() {
        this.shown = false;
    }

    /** The app is back: the viewer is shown again and repainted. */
    public void resume() {
        this.shown = true;
        this.repaint();
    }

    public void hideSprite() {
        this.spriteVisible = false;
    }

    public void showSprite() {
        this.spriteVisible = true;
    }

    public void setCaption(String text) {
        this.caption = text;
        this.repaint();
    }

    /**
     * Returns true only when a sprite exists. It advances the frame even while the sprite is
     * hidden.
     */
    public boolean flushIfPending() {
        if (sprite != null) {
            // MIDP's nextFrame wraps to the first frame after the last one.
            sprite.nextFrame();
            return true;
        } else
            return false;
    }
}
