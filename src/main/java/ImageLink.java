/*
 * Shows an image or sprite from the shared ImageCache as one inline element of a RichTextFlow, and
 * can carry a command that makes it selectable. handle is the layout step: it refreshes the
 * picture through loadImage, picks the selectedstyle attributes while focused, and reads an
 * explicit width and height. It then either defers the element to the next line or adds an
 * ImageBox to the flow. The ImageBox paints the picture centered and clipped to its box, and reads
 * its style from the owner's focus state, so focus changes need no new box. clearAttributes drops
 * the pictures and releases both cache keys.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Inline element that shows a cached image or sprite and lays it out as an ImageBox; the
 * keys are looked up in ImageCache on every layout and focus change.
 */
public class ImageLink extends Component {

    /**
     * Set once a Sprite comes back from the cache; it is not reset to false afterwards.
     */
    private boolean usesSprite;
    private Sprite sprite;
    private ContentCommand command;
    public Image image;
    private String imageKey;
    private String focusedImageKey;
    /**
     * Guards releaseCache so its body runs only on the first call for this instance.
     */
    private boolean released = false;
    
    private String label;
    /**
     * The flow this element was last laid out into; copies start without one.
     */
    private RichTextFlow list = null;
    // Explicit size
    public int width = -1, height = -1;

    public ImageLink(Hashtable attributes, String imageKey, String focusedImage, String label, ContentCommand command) {
        super();

        this.attributes = attributes;
        this.command = command;
        this.imageKey = imageKey;
        this.focusedImageKey = focusedImage;
        
        this.label = label;
    }

    public void onShow() {

        // Once shown, the link has no command, so isSelectable returns false and getCommand
        // returns null.
        command = null;
    }

    /**
     * Returns true only when the element is deferred and its style says display inline. A missing
     * picture, a laid-out box and a deferred non-inline element all return false.
     */
    public boolean handle(int remaining, int availWidth, RichTextFlow list) {
        boolean result = true;

        loadImage();

        Hashtable style = attributes;

        this.list = list;

        enabled = true;

        // we could have no attributes at this point
        if (style != null && this.selected == true) {
            // check for the selected style
            if (style.get("selectedstyle") instanceof Hashtable) {
                // The nested selectedstyle is used for the rest of layout only while focused and
                // only when it holds a Hashtable.
                style = (Hashtable) style.get("selectedstyle");
            }
        }

        // check for size attributes
        if (style != null && style.get("width") != null && style.get("height") != null) {
            try {
                // Both values must be present. If a parse fails, values assigned before the
                // failure stay: a bad height keeps the new width and the previous height.
                this.width = Integer.parseInt((String) style.get("width"));
                this.height = Integer.parseInt((String) style.get("height"));
            } catch (NumberFormatException x) {
                // keep the size parsed so far
            }
        } else {
            // entry allows all sizes
            this.width = -1;
            this.height = -1;
        }

        // an entry without size and image, or a sprite entry without sprite, is not laid out
        if (((width == -1 && height == -1) && !usesSprite && image == null) || (usesSprite == true && sprite == null)) {
            // Nothing is laid out for an unsized entry without an image, or for a sprite entry
            // without a sprite; releaseCache still runs before giving up.
            releaseCache();
            return false;
        }

        int w, h;

        if (width == -1 && height == -1) {
            // Without an explicit size the picture's own dimensions are used; an explicit size may
            // differ, and the box then crops or pads around the centered picture.
            w = (usesSprite == true) ? sprite.getWidth() : image.getWidth();
            h =(usesSprite == true) ?  sprite.getHeight() : image.getHeight();
        } else {
            w = width;
            h = height;
        }

        // Only an element wider than the remaining space that still fits the available width waits
        // for the next line; an element wider than the whole width is laid out as is.
        if (w > remaining && w > remaining && w <= availWidth) {
            // Example: with 40 pixels left on the line and 200 available, a 60-pixel picture is
            // deferred to the next line, while a 250-pixel picture is laid out here.
            list.deferItem(this);

            Hashtable attr = style;
            // Only an inline element ends the line here; one without attributes or display waits.
            if (attr != null && attr.get("display") != null && attr.get("display").equals("inline")) {
                result = true;
            } else {
                result = false;
            }
        } else {

            // Lay out the box of the image - this will take some space
            if (usesSprite) {
                // The box is w by h and keeps this element as its owner, so it can follow focus
                // changes.
                list.layoutBox(new ImageBox(this, this, style, sprite, w, h));
            } else {
                list.layoutBox(new ImageBox(this, this, style, image, w, h));
            }
            result = false;
        }

        return result;
    }

    public boolean isSelectable() {

        return (command != null);
    }

    public void setFocus(boolean b) {

        selected = b;
        // Reloads so that the focused key is tried first while selected.
        loadImage();
    }

    public ContentCommand getCommand() {

        return command;
    }
    
    public void clearAttributes() {
        
        super.clearAttributes();
        
        image = null;
        sprite = null;
        
        if (imageKey != null) {
            // Both keys are released, matching the lookups that loadImage makes.
            ImageCache.releaseImage(imageKey);
        }
        
        if (focusedImageKey != null) {
            ImageCache.releaseImage(focusedImageKey);
        }
    }

    public void onHide() {
    }

    public Component copy() {
        // Uses the private constructor and shares the attributes, command and already loaded
        // picture. The copy starts unselected, with no flow and with released false.
        ImageLink i = new ImageLink();
        
        i.attributes = attributes;
        i.usesSprite = usesSprite;
        i.sprite = sprite;
        i.command = command;
        i.image = image;
        i.imageKey = imageKey;
        i.focusedImageKey = focusedImageKey;
        i.list = null;
        i.width = width;
        i.height = height;
        i.selected = false;
        i.label = label;
        
        return i;
    }
    
    private ImageLink() {
    }

    public String toString() {

        return (label != null) ? label : "";
    }

    /**
     * Looks up the focused key first while selected, then falls back to the normal key. When
     * neither yields an Image or Sprite, the previously loaded picture stays in place.
     */
    private void loadImage() {

        releaseCache();
        
        Object item = null;
        
        // choose adequat image
        if (selected && focusedImageKey != null) {
            
            item = ImageCache.getImage(focusedImageKey);
        }
        
        if (item == null && imageKey != null) {
            
            item = ImageCache.getImage(imageKey);
        }
        
        if (item instanceof Image) {
            
            image = (Image) item;
        } else if (item instanceof Sprite) {
            
            sprite = (Sprite) item;
            usesSprite = true;
        }
    }
    
    private void releaseCache() {
        
        if (released == false) {
            
            released = true;
            
            if (imageKey != null) {
                
                // Asks the cache to load both keys; because released is never reset, this happens
                // once per instance.
                ImageCache.loadImage(imageKey);
            }
            
            if (focusedImageKey != null) {
                
                ImageCache.loadImage(focusedImageKey);
            }
        }
    }

    public int getLength() {
    
        return 1;
    }
    
    /**
     * Layout box for one picture; its size comes from handle and may differ from the picture's own
     * size.
     */
    private class ImageBox extends LayoutBox {

        private final ImageLink owner;
        public Image image;
        public Sprite sprite;

        public ImageBox(ImageLink owner, Component parent, Hashtable attributes, Image image, int imageWidth, int imageHeight) {

            super(parent);
            
            this.owner = owner;
            this.image = null;
            this.sprite = null;

            this.attributes = attributes;

            this.image = image;

            width = imageWidth;
            height = imageHeight;
        }

        public ImageBox(ImageLink owner, Component parent, Hashtable attributes, Sprite sprite, int imageWidth, int imageHeight) {

            super(parent);
            
            this.owner = owner;
            image = null;
            this.sprite = null;

            this.attributes = attributes;

            this.sprite = sprite;

            width = imageWidth;
            height = imageHeight;
        }

        public boolean isActive() {

            return false;
        }

        public void paint(Graphics g) {

            int left = this.x;
            int top = this.y;
            int x = left;
            int y = top;

            int ox = g.getClipX();
            int oy = g.getClipY();
            int ow = g.getClipWidth();
            int oh = g.getClipHeight();

            if (image != null) {
                if (width != image.getWidth()) {
                    // Centers the picture: an 80-pixel-wide image in a 60-pixel box is drawn 10
                    // pixels left of the box, and the clip shows the middle 60 columns.
                    x -= (image.getWidth() - width) / 2;
                }

                if (height != image.getHeight()) {
                    y -= (image.getHeight() - height) / 2;
                }

                // Narrows the existing clip to the box; the original clip is restored at the end
                // of paint.
                g.clipRect(left, top, width, height);
                g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
            } else if (sprite != null) {
                if (width != sprite.getWidth()) {
                    x -= (sprite.getWidth() - width) / 2;
                }

                if (height != sprite.getHeight()) {
                    y -= (sprite.getHeight() - height) / 2;
                }

                g.clipRect(left, top, width, height);
                sprite.setPosition(x, y);
                sprite.paint(g);
            } else {
                g.setColor(128, 128, 128);
                // Without a picture, a gray outline the size of the box is drawn as a placeholder.
                g.drawRect(left, top, width, height - 1);
            }

            super.paint(g);

            // Restores the clip saved above, so later drawing is not cut to this box.
            g.setClip(ox, oy, ow, oh);
        }

        /**
         * Reports width only for size kind 1; every other kind gets 0.
         */
        public int getColumnX(int size) {
            if (size == 1) {
                return width;
            }
            return 0;
        }

        public int getLength() {
            return 1;
        }

        public Hashtable getAttributes() {
            Hashtable style = attributes;
            Hashtable mainStyle = style;
            Hashtable selStyle = mainStyle;

            // use the selected style while the owner is focused
            if (owner.selected && style != null) {
                // Read on each call, so the style follows owner.selected without rebuilding the
                // box.
                if (style.get("selectedstyle") instanceof Hashtable) {
                    selStyle = (Hashtable) style.get("selectedstyle");
                }
            }

            return selStyle;
        }

        public boolean isFocused() {

            return owner.selected;
        }
    }
}
