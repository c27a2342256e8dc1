/*
 * Holds one row of an item list: its styled text, the action it triggers, and the image and
 * background colour for its selected and unselected states. The constructor loads each state's
 * image at once: a still image with Image.createImage, and an animated one through the shared
 * SpriteCache with this item as holder. dispose must be called when the row goes away, so that
 * those sprites are handed back to the cache and references are dropped.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImplicitListItem {
    /**
     * Set by setOwner and cleared in dispose.
     */
    private ItemList owner;

    public StyledText line;

    public Object action;

    public boolean interesting;

    public String notSelImageUrl;

    public boolean notSelAnimated;

    public int notSelInterval;

    /**
     * Frame count passed to SpriteCache when notSelAnimated is true; the scene parser leaves it at
     * -1 when the image is not a sprite.
     */
    public int notSelFrames;

    public Image notSelImage;

    public Sprite notSelSprite;

    public String selImageUrl;

    public boolean selAnimated;

    public int selInterval;

    public int selFrames;

    public Image selImage;

    public Sprite selSprite;

    public Colour notSelBackground;

    public Colour selBackground;

    public Style style = null;

    private UrlImageLoader animation;

    /**
     * volatile makes the write in dispose visible to other threads at once.
     */
    private volatile boolean disposed = false;

    public ImplicitListItem(StyledText styledtext, Object object,
                            boolean interesting, String notSelImageUrl,
                            boolean notSelAnimated, int notSelInterval,
                            int notSelFrames, String selImageUrl,
                            boolean selAnimated, int selInterval, int selFrames,
                            Colour notSelBackground, Colour selBackground) {
        this.line = styledtext;
        this.action = object;
        this.interesting = interesting;
        this.notSelImageUrl = notSelImageUrl;
        this.notSelAnimated = notSelAnimated;
        this.notSelInterval = notSelInterval;
        this.notSelFrames = notSelFrames;
        // A failed still image is logged and leaves notSelImage null, and a sprite is kept only if
        // the cache returned one.
        if (notSelImageUrl != null) {
            if (!this.notSelAnimated) {
                try {
                    this.notSelImage = Image.createImage(notSelImageUrl);
                } catch (IOException ioexception) {
                    Log.log("error", "com.service2media.m2active.ImplicitListItem", 57, "Error:", notSelImageUrl);
                }
            } else {

                // Each loadSprite here is matched by a releaseSprite for the same URL in dispose.
                SpriteEntry scachei = SpriteCache.getInstance().loadSprite(notSelImageUrl, notSelFrames, this);
                if (scachei.sprite != null) {
                    this.notSelSprite = scachei.sprite;
                }
            }
        }

        this.selImageUrl = selImageUrl;
        this.selAnimated = selAnimated;
        this.selInterval = selInterval;
        this.selFrames = selFrames;
        // The selected state is loaded the same way as the unselected one.
        if (selImageUrl != null) {
            if (animation == null) {
                if (!this.selAnimated) {
                    try {
                        this.selImage = Image.createImage(selImageUrl);
                    } catch (IOException ioe) {
                        Log.log("error", "com.service2media.m2active.ImplicitListItem", 76, "Error:", selImageUrl);
                    }
                } else {
                    SpriteEntry scachei = SpriteCache.getInstance().loadSprite(selImageUrl, selFrames, this);
                    if (scachei.sprite != null) {
                        this.selSprite = scachei.sprite;
                    }
                }
            }
        }

        this.notSelBackground = notSelBackground;
        this.selBackground = selBackground;
    }

    public ImplicitListItem(StyledText styledtext, Object object,
                            boolean interesting, String notSelImageUrl,
                            boolean notSelAnimated, int notSelInterval,
                            int notSelFrames, String selImageUrl,
                            boolean selAnimated, int selInterval, int selFrames,
                            Colour notSelBackground, Colour selBackground,
                            Style style) {
        this(styledtext, object, interesting, notSelImageUrl, notSelAnimated,
                notSelInterval, notSelFrames, selImageUrl, selAnimated,
                selInterval, selFrames, notSelBackground, selBackground);

        // Set after delegating, so an item built without a style keeps null.
        this.style = style;
    }

    public void setOwner(ItemList form) {
        this.owner = form;
    }

    /**
     * Cancels any pending image load, drops the images and the owner, and releases the sprite for
     * each animated state. releaseSprite is called on the animated flag alone, so it runs whether
     * or not a sprite was obtained.
     */
    public void dispose() {
        disposed = true;
        try {
            if (animation != null) {
                animation.cancel();
                animation = null;
            }
        } catch (Exception e) {
        }
        owner = null;
        notSelImage = null;
        selImage = null;
        if (this.notSelAnimated) {
            SpriteCache.getInstance().releaseSprite(this.notSelImageUrl, this);
            this.notSelSprite = null;
        }
        if (this.selAnimated) {
            SpriteCache.getInstance().releaseSprite(this.selImageUrl, this);
            this.selSprite = null;
        }
    }
}
