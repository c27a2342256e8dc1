/*
 * Draws a list row of styled text lines beside a thumbnail; text that runs past the thumbnail's
 * height either wraps to full width or is dropped. Construction splits each entry at newlines and
 * reads width percent, padding, margin and image side from the style. It then loads the thumbnail
 * as a bundled resource or through a UrlImageLoader with a scale parameter, and shows an animated
 * spinner until the loader calls back. updateSize and onSizeAdjusted re-wrap the lines,
 * computeHeight takes the larger of text and image height, and paint places each line by its
 * alignment and by whether it sits beside or below the image. The item's lock guards the
 * thumbnail, spinner and loaded flag, which are shared with the loader callbacks.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Description: List item with thumbnail image.</p>
 */
public class ThumbListItem extends BaseItem implements ImageCallback
{
    /**
     * Width used for layout; the constructor sets it to 240 before the style is read, and
     * updateSize and onSizeAdjusted replace it.
     */
    private int maxWidth = 500;
    /**
     * Written only by computeHeight, which also returns it.
     */
    private int cachedHeight = 50;
    private String imageUrl;
    private Image thumbnail;
    /**
     * One StyledText per newline-separated piece of the constructor's entries.
     */
    private Vector entries;
    /**
     * Output of layoutLines, one StyledText per drawn line.
     */
    private Vector lines;
    /**
     * Y just below the last laid-out line, top margin included; -1 until layoutLines runs.
     */
    private int textHeight = -1;
    private Font font = null;
    private int textColor = 0;
    private int lineSpacing = 2;
    /**
     * Thumbnail width as a percent of maxWidth; it is taken from the style only while still -1,
     * otherwise it defaults to 40.
     */
    private int widthPercent = -1;
    /**
     * Side of the square reserved for an image that has not loaded yet. Example: 240 * 40 / 100 -
     * 2 * 4 = 88 with padding 4.
     */
    private int thumbSize;
    private int padding = 0;
    private int margin = 0;
    /**
     * Set by alignOverride 1 or 2; otherwise setForm may set it from the style.
     */
    private boolean imageOnLeft = true;
    private boolean wrapText = false;
    private boolean unlimitedHeight = false;
    /**
     * Stays -1 when no override is given, which lets the style choose the image side.
     */
    private int alignmentOverride = -1;
    /**
     * Set once a thumbnail is in place; createPlaceholder and drawItem use it to decide whether
     * the spinner is shown.
     */
    private boolean imageLoaded = false;
    /**
     * Non-null from a remote load until onImageLoaded runs; cancelLoad goes through it.
     */
    private UrlImageLoader imageLoader = null;
    private SpinnerItem placeholder = null;
    private Border borderLeft = null;
    private Border borderRight = null;
    private Background background = null;
    private Background foreground = null;

    /**
     * Resolves the named style and falls back to thumblistitemstyle when the name is null or
     * unknown, logging an error for an unknown name or a missing fallback.
     */
    public static ThumbListItem create(String style, Vector entries, String imageUrl, boolean wrapText, boolean unlimitedHeight, int alignOverride)
    {
        Style gc = null;
        if (null != style)
        {
            gc = StyleRegistry.getStyle(style);
        }
        if (null == gc)
        {
            if (null != style)
                Log.log("error", "com.service2media.m2active.ThumbListItem", 84, "Style ".concat(style), " doesn't exist, falling back to default");
            gc = StyleRegistry.getStyle("thumblistitemstyle");
            if(null == gc)
            {
                Log.log("error", "com.service2media.m2active.ThumbListItem", 90, "ThumbListItemStyle not found!!");
            }
        }
        return new ThumbListItem(entries, imageUrl, wrapText, unlimitedHeight, alignOverride, gc);
    }

    public ThumbListItem(Vector entries, String imageUrl, boolean wrapText, boolean unlimitedHeight, int alignOverride, Style gc)
    {
        super(null, gc);
        // Set before setForm so that thumbSize, computed there, uses this width until the first
        // layout.
        maxWidth = 240;
        this.setForm(gc);
        buildEntries(entries, imageUrl, wrapText, unlimitedHeight, alignOverride);
    }

    private void buildEntries(Vector entries, String imageUrl, boolean wrapText, boolean unlimitedHeight, int alignOverride)
    {
        // Example: one entry with text a, newline, b becomes two entries a and b, each with the
        // original colour, alignment and fonts.
        this.entries = new Vector();

        // copy entries to menu
        for (int i = 0; i < entries.size(); i++)
        {
            StyledText entry = (StyledText)entries.elementAt(i);

            // split text contained in entries and create new style text for each line
            Vector v = splitLines(entry.text);
            for (int j = 0; j < v.size(); j++)
            {
                this.entries.addElement(new StyledText((String)v.elementAt(j), 
                        		entry.color, entry.align, entry.font, entry.bitmapFont));
            }
        }

        // get parameters
        this.wrapText = wrapText;
        this.unlimitedHeight = unlimitedHeight;
        this.alignmentOverride = alignOverride;
        if (alignOverride == 1)
        {
            imageOnLeft = true;
        }
        else if (alignOverride == 2)
        {
            imageOnLeft = false;
        }

        // create thumbnail
        thumbSize = maxWidth * widthPercent / 100 - 2 * padding;
        this.imageUrl = imageUrl;
        // The URL is first tried as a bundled resource, and it is fetched through the loader only
        // if that throws IOException.
        if (imageUrl != null)
        {
            try {
                // loading from bundle specified?, trying to load resource!
                thumbnail = Image.createImage(imageUrl);
                imageLoaded = true;
            } catch (IOException e) {
                // not a bundled resource, load it through the image loader
                String url = imageUrl;
                // The scale parameter is thumbSize as a percent of maxWidth, joined with & or ?
                // depending on whether the URL already has a query. Example: a.png with thumbSize
                // 96 and maxWidth 240 becomes a.png?scale=40&scale_to=width.
                if (url.indexOf('?') != -1)
                    url += "&scale=" + thumbSize * 100 / maxWidth;
                else
                    url += "?scale=" + thumbSize * 100 / maxWidth;

                // attach scale direction to url
                url += "&scale_to=width";

                // load image
                imageLoader = new UrlImageLoader();
                try {
                    Image image = imageLoader.loadImage(url, this);
                    // A null result means the load is asynchronous; a placeholder is shown until
                    // onImageLoaded runs, unless that has already set the thumbnail.
                    if (image != null)
                        thumbnail = image;
                    if (thumbnail != null)
                    {
                        // image loaded from cache, thumbnail set
                        imageLoaded = true;
                    }
                    else
                    {
                        // create placeholder image
                        createPlaceholder();
                    }
                }
                catch (TransferException te)
                {
                    // failed to load image, transfer active
                    Log.log("error", "com.service2media.m2active.ThumbListItem", 175, "Failed to load images, transfer active");
                    // With no URL the item lays out and draws as text only.
                    this.imageUrl = null;
                }
                catch (IOException ioe)
                {
                    // image is just not displayed
                    Log.log("error", "com.service2media.m2active.ThumbListItem", 178, "IOException while loading image");
                    this.imageUrl = null;
                }
            }
        }
    }

    /**
     * A negative width becomes zero both here and in the size passed on; lines are re-wrapped
     * before the superclass sizes the item.
     */
    public void updateSize(int maxWidth, int maxHeight)
    {
        this.maxWidth = maxWidth;
        if (this.maxWidth < 0)
            this.maxWidth = maxHeight = maxWidth = 0;

        layoutLines();
        super.updateSize(maxWidth, maxHeight);
    }

    /**
     * Wraps one line at a time because the available width changes once y passes the image: only
     * the first wrapped line is kept, and the rest of the text is wrapped again at the next y.
     * Example: maxWidth 240, thumbSize 96, padding and margin 0 give 144 pixels beside the image
     * and 240 below it when wrapText is set.
     */
    private void layoutLines()
    {
        lines = new Vector();

        // calculate y-position and text limit
        int y = margin;
        int limit = 0;
        // limit is the y up to which text sits beside the image. unlimitedHeight keeps every line
        // beside it, and with no image limit stays 0, so all text is laid out at full width.
        if (unlimitedHeight)
            limit = 999999;
        else if (thumbnail != null)
            limit = thumbnail.getHeight() + 2 * padding;
        else if (imageUrl != null)
            limit = thumbSize + 2 * padding;
        
        for (int i = 0; i < entries.size(); i++)
        {
            StyledText entry = (StyledText)entries.elementAt(i);

            // working copy of the entry text
            String text = new String(entry.text);

            if (entry.bitmapFont == null)
            {         
                int nLines;
                do
                {
                    int textWidth = availableTextWidth(y, limit, maxWidth);
                    // Past the image with wrapping off, the rest of this entry is dropped; y stops
                    // growing, so every later entry stops here as well.
                    if (textWidth == -1)
                        break;
                    Font textFont = (entry.font != null ? entry.font : font);
                    String[] wrapped = StringUtil.wrapString(text, textFont, textWidth, textWidth);
                    nLines = wrapped.length;
                    lines.addElement(new StyledText(wrapped[0], entry.color, entry.align, entry.font, entry.bitmapFont));
                    // The next pass wraps only the text after this line, trimmed of surrounding
                    // spaces.
                    if (nLines > 1)
                        text = text.substring(wrapped[0].length()).trim();
                    y += textFont.getHeight() + lineSpacing;
                } while (nLines > 1);
            }
            else
            {
                int nLines;
                // A bitmap font's line height is taken once, from the layout of a fixed sample
                // string.
                ImageTextLayout layout = entry.bitmapFont.layout("DUMMY");
                int lineHeight = layout.getTotalHeight();
                do
                {
                    int textWidth = availableTextWidth(y, limit, maxWidth);
                    if (textWidth == -1)
                        break;
                    String[] wrapped = StringUtil.wrapString(text, entry.bitmapFont, textWidth, textWidth);
                    nLines = wrapped.length;
                    lines.addElement(new StyledText(wrapped[0], entry.color, entry.align, entry.font, entry.bitmapFont));
                    if (nLines > 1)
                        text = text.substring(wrapped[0].length()).trim();
                    y += lineHeight + lineSpacing;
                } while (nLines > 1);
            }
        }
        textHeight = y;
    }
    
    /**
     * For a line at y beside the image, returns the width less the image (or the reserved
     * thumbSize), padding on both sides and both margins. Below the image it returns the full
     * width less margins, but only when wrapText is set or there is no image; otherwise it returns
     * -1.
     */
    private int availableTextWidth(int y, int limit, int width)
    {
        int textWidth = -1;
        if (y < limit)
        {
            if (thumbnail != null)
                textWidth = width - thumbnail.getWidth() - 2 * padding - 2 * margin;
            else
                textWidth = width - thumbSize - 2 * padding - 2 * margin;
        }
        else if (wrapText || imageUrl == null)
        {
            textWidth = width - 2 * margin;
        }
        return textWidth;
    }
    
    public String getTypeName() 
    {
        return "thumblistitem";
    }

    /**
     * Ignores the container width and returns the width last given to updateSize or
     * onSizeAdjusted, which is 240 after construction.
     */
    public int computeWidth(int containerWidth)
    {
        // always consume full allowed width
        return this.maxWidth;
    }

    /**
     * Height is the larger of the laid-out text and the image plus top and bottom padding, using
     * the spinner's height while the image is pending. Example: textHeight 60 and a 50-pixel
     * thumbnail with padding 4 give 60.
     */
    public int computeHeight(int maxWidth)
    {
        if (imageUrl != null)
        {
            if (thumbnail != null)
            {
                // thumbnail
                if (textHeight > thumbnail.getHeight() + 2 * padding)
                    cachedHeight = textHeight;
                else
                    cachedHeight = thumbnail.getHeight() + 2 * padding;
            }
            else
            {
                // placeholder
                if (textHeight > placeholder.computeHeight(maxWidth) + 2 * padding)
                    cachedHeight = textHeight;
                else
                    cachedHeight = placeholder.computeHeight(maxWidth) + 2 * padding;
            }
        }
        else
        {
            // no thumbnail
            cachedHeight = textHeight;
        }
        return cachedHeight;
    }

    /**
     * Lines are re-wrapped only when the width actually changes; a negative width counts as zero.
     */
    public void onSizeAdjusted(int width, int height)
    {
        if (width < 0)
            width = 0;
        if (width != this.maxWidth)
        {
            this.maxWidth = width;
            layoutLines();
        }
    }

    public void paint(Graphics g, int width, int height)
    {
        drawItem(g, width, height, true);
    }

    /**
     * textX is where the column beside the image starts: the image width plus padding on both
     * sides, the reserved thumbSize while loading, or 0 with no image.
     */
    private void drawItem(Graphics g, int width, int height, boolean withImage)
    {
        // x position of text and thumbnail
        int textX;
        if (thumbnail != null)
            textX = thumbnail.getWidth() + 2 * padding;
        else if (imageUrl != null)
            textX = thumbSize + 2 * padding;
        else
            textX = 0;
        
        // paint background and borders
        if (background != null)
        {
            // The background and left border cover the image column, limited to the thumbnail
            // height once it has loaded; the foreground and right border cover the rest of the
            // width.
            if (thumbnail != null)
                background.paint(0, 0, textX - 1, thumbnail.getHeight() + 1, g);
            else
                background.paint(0, 0, textX - 1, height - 1, g);
        }
        if (foreground != null)
        {
            foreground.paint(textX, 0, width - textX - 1, height - 1, g);
        }
        if (borderLeft != null)
        {
            if (thumbnail != null)
                borderLeft.paint(0, 0, textX - 1, thumbnail.getHeight() + borderLeft.thickness + 1, g);
            else
                borderLeft.paint(0, 0, textX - 1, height - 1, g);
        }
        if (borderRight != null)
        {
            borderRight.paint(textX, 0, width - textX - 1, height - 1, g);
        }

        // draw thumbnail or load placeholder
        if (imageUrl != null)
        {
            if (!imageLoaded && placeholder != null)
            {
                // The spinner is drawn inside a padded thumbSize square by clipping and
                // translating; both are undone afterwards, so the text is drawn with the caller's
                // clip.
                int clipX = g.getClipX(), clipY = g.getClipY();
                int clipW = g.getClipWidth(), clipH = g.getClipHeight();
                g.clipRect(padding, padding, thumbSize, thumbSize);
                g.translate(padding, padding);
                placeholder.paint(g, thumbSize, thumbSize);
                g.translate(-padding, -padding);
                g.setClip(clipX, clipY, clipW, clipH);
            }
            else if (imageOnLeft)
            {
                if (withImage)
                    g.drawImage(thumbnail, padding, padding, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                // With the image on the right, it is anchored at its top-right corner, padding in
                // from the right edge.
                if (withImage)
                    g.drawImage(thumbnail, width - padding, padding, Graphics.TOP | Graphics.RIGHT);
            }
        }

        // calculate y-position and text limit
        int y = margin;
        // Same limit as in layoutLines, so a line is drawn beside the image exactly when it was
        // wrapped to the narrower width.
        int limit = 0;
        if (unlimitedHeight)
            limit = 999999;
        else if (thumbnail != null)
            limit = thumbnail.getHeight() + 2 * padding;
        else if (imageUrl != null)
            limit = thumbSize + 2 * padding;
        
        // align text vertically if height of item is greater than needed for text
        if ((this.layout & 0x30) != 0)
            y = (height - textHeight + margin) / 2;

        // draw text lines
        for (int i = 0; i < lines.size(); i++)
        {
            StyledText line = (StyledText)lines.elementAt(i);
            // This local layout hides the layout field, which is therefore read through
            // this.layout.
            ImageTextLayout layout = null;
            if (line.bitmapFont != null)
                layout = line.bitmapFont.layout(line.text);
            Font lineFont = (line.font == null? font : line.font);
            g.setFont(lineFont);
            // color holds a colour and align holds an alignment (1 left, 2 right, 3
            // centre); -1 means use the item default.
            if (line.color == -1)
                g.setColor(textColor);
            else
                g.setColor(line.color);
            
            // 1 = left, 2 = right, 3 = centered
            int alignment;
            if (line.align == -1)
            {
                // Without a per-line alignment, the low two layout bits choose it, and 0 falls
                // back to left.
                alignment = this.layout & 3;
                if (alignment == 0)
                    alignment = 1;
            }
            else
                alignment = line.align;
            
            // Lines above the limit are placed in the text column, whose x depends on the image
            // side; lines below it use the whole width. Example: with width 240 and textX 96, a
            // centred line beside a left image is at x 168, and below the image at 120.
            if (y < limit)
            {
                switch (alignment)
                {
                    case 1:
                        if (imageOnLeft)
                                if (null == layout)
                                	g.drawString(line.text, textX + margin, y, Graphics.TOP | Graphics.LEFT);
                                else
                                {
                                	// The bitmap layout gets a large fixed box, so its position
                                	// comes only from the draw anchor.
                                	layout.layout(1000, 1000, margin, Graphics.TOP | Graphics.LEFT);
                                	layout.draw(textX + margin, y, g);
                                }
                            else
                                if (null == layout)
                                	g.drawString(line.text, margin, y, Graphics.TOP | Graphics.LEFT);
                                else
                                {
                                	layout.layout(1000, 1000, margin, Graphics.TOP | Graphics.LEFT);
                                	layout.draw(margin, y, g);
                                }
                            break;
                    case 2:
                        // Right-aligned text ends margin in from the right edge, or margin in from
                        // the image column when the image is on the right.
                        if (imageOnLeft)
                                if (null == layout)
                                 	  g.drawString(line.text, width - margin, y, Graphics.TOP | Graphics.RIGHT);
                                else
                                {
                                		layout.layout(1000, 1000, margin, Graphics.TOP | Graphics.RIGHT);
                                		layout.draw(width - margin, y, g);
                                 }
                            else
                                if (null == layout)
                                   	  g.drawString(line.text, width - textX - margin, y, Graphics.TOP | Graphics.RIGHT);
                                else
                                {
                                	layout.layout(1000, 1000, margin, Graphics.TOP | Graphics.RIGHT);
                                	layout.draw(width - textX - margin, y, g);
                                }
                            break;
                    case 3:
                        if (imageOnLeft)
                                if (null == layout)
                                    g.drawString(line.text, textX + (width - textX) / 2, y, Graphics.TOP | Graphics.HCENTER);
                                else
                                {
                                	layout.layout(1000, 1000, margin, Graphics.TOP | Graphics.HCENTER);
                                	layout.draw(textX + (width - textX) / 2, y, g);
                                 }
                            else
                                if (null == layout)
                                    g.drawString(line.text, (width - textX) / 2, y, Graphics.TOP | Graphics.HCENTER);
                                else
                                {
                                	layout.layout(1000, 1000, margin, Graphics.TOP | Graphics.HCENTER);
                                	layout.draw((width - textX) / 2, y, g);
                                }
                            break;
                }
            }
            else
            {
                switch (alignment)
                {
                case 1:
                    if (null == layout)
                        g.drawString(line.text, margin, y, Graphics.TOP | Graphics.LEFT);
                    else
                    {
                    	layout.layout(1000, 1000, margin, Graphics.TOP | Graphics.LEFT);
                    	layout.draw(margin, y, g);
                    }
                    break;        
                case 2:
                    if (null == layout)
                        g.drawString(line.text, width - margin, y, Graphics.TOP | Graphics.RIGHT);
                    else
                    {
                    	layout.layout(1000, 1000, margin, Graphics.TOP | Graphics.RIGHT);
                    	layout.draw(width - margin, y, g);
                    }
                    break;
                case 3:
                    if (null == layout)
                        g.drawString(line.text, width / 2, y, Graphics.TOP | Graphics.HCENTER);
                    else
                    {
                    	layout.layout(1000, 1000, margin, Graphics.TOP | Graphics.HCENTER);
                    	layout.draw(width / 2, y, g);
                    }
                    break;
                }
            }
            // y advances by this line's own font or bitmap layout height plus lineSpacing.
            if (layout == null)
                y += lineFont.getHeight() + lineSpacing;
            else
                y += layout.getTotalHeight() + lineSpacing;
        }
    }
    
    /**
     * Example: a, newline, b, newline gives a, b and a final empty string; text with no newline
     * gives a single element.
     */
    private Vector splitLines(String text)
    {
        Vector lines = new Vector();
        int p = 0;
        int q = text.indexOf('\n');
        
        if (q != -1) {
            
            while (q != -1)
            {
                String s = text.substring(p, q);
                lines.addElement(s);
                p = q + 1;
                if (p < text.length())
                    q = text.indexOf('\n', p);
                else
                    q = -1;
            }
            lines.addElement(text.substring(p));
        }
        else
            lines.addElement(text);
        
        return lines;
    }

    /**
     * Under the lock, the spinner is created only if the image has not arrived in the meantime;
     * relayout then makes room for it.
     */
    private void createPlaceholder()
    {
        synchronized (this)
        {
            if (!imageLoaded)
            {
                // display animated placeholder
                placeholder = new SpinnerItem(thumbSize, thumbSize);
                relayout();
            }
        }
    }

    /**
     * Reports whether the spinner wants another frame, and false if no spinner was created.
     */
    public boolean animate()
    {
        synchronized (this)
        {
            if (placeholder != null)
                return placeholder.animate();
            else {
                return false;
            }
        }
    }

    /**
     * Reads font, colour, width percent, padding, margin and image side from the style, then
     * recomputes thumbSize. A width of 35% or 35 gives 35, and once widthPercent is set, later
     * styles do not change it.
     */
    public void setForm(Style f)
    {
        super.setForm(f);
        // read parameters and apply to this item

        // a style without a font leaves the default font, as Item.setForm does
        font = f.font != null ? f.font : Font.getDefaultFont();
        textColor = f.getTextColor();

        String p = f.getString(299);
        if (p != null && widthPercent == -1)
        {
            int index = p.indexOf('%');
            if (index != -1)
                this.widthPercent = Integer.parseInt(p.substring(0, index));
            else
                this.widthPercent = Integer.parseInt(p);
        }
        if (widthPercent == -1)
        {
            // set default
            this.widthPercent = 40;
        }

        Integer v = f.getInteger(273);
        if (v != null)
            padding = v.intValue();
        v = f.getInteger(245);
        if (v != null)
            margin = v.intValue();

        p = f.getString(304);
        if (null != p)
        {
            // The style's image side applies only when no alignment override was given.
            if (alignmentOverride == -1 && p.equals("right"))
                imageOnLeft = false;
        }

        thumbSize = maxWidth * widthPercent / 100 - 2 * padding;
    }

    // ImageCallback interface methods

    public void onError(int id, String error)
    {
        // On a load error, the bundled error image goes through the normal loaded path; if that
        // image cannot be created, the spinner is released.
        try {
            onImageLoaded(Image.createImage("/error.png"), error);
        } catch (Exception ex) {
            if (placeholder != null)
                placeholder.release();
        }
    }

    /**
     * Replaces the placeholder, if one was created yet, under the lock, then re-lays out outside
     * the lock.
     */
    public void onImageLoaded(Image image, String label)
    {
        synchronized (this)
        {
            thumbnail = image;
            if (placeholder != null)
                placeholder.release();
            // With the loader dropped, cancelLoad does nothing after delivery.
            imageLoader = null;
            imageLoaded = true;
        }
        relayout();
    }

    /**
     * Called from MixForm.pause; does nothing when the image came from a bundled resource or has
     * already been delivered.
     */
    public void cancelLoad()
    {
        if (imageLoader != null)
            imageLoader.cancel();
    }
}
