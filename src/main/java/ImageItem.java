/*
 * An image label that loads a normal image and a focus image from URLs and shows the focus image
 * while the item is focused. reload drives the loading: it requests the normal image first and
 * stops if the loader returns null while loading is still in progress. onImageLoaded and onError
 * store the result, or a red placeholder on failure, and then call reload again, which moves on to
 * whichever image is still missing. paintItem picks the image to show on each paint.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageItem extends ImageLabel implements ImageCallback {

    public String normalUrl;
    public String focusUrl;
    public Image normalImage;
    public Image focusImage;
    public UrlImageLoader loader;

    public ImageItem(String label, String normalUrl, String focusUrl, int layout, String command, Style style) {
        super(label, null, layout, command, style);
        this.normalUrl = normalUrl;
        this.focusUrl = focusUrl;
        this.reload();
    }

    public void reload() {
        // A new loader is made on each pass; images already held are skipped by the null checks,
        // so each reload requests only what is still missing.
        this.loader = new UrlImageLoader();
        if (null == this.normalImage && null != this.normalUrl) {
            // An exception thrown while loading leaves the image null, and the method goes on to
            // the focus image.
            try {
                this.normalImage = this.loader.loadImage(this.normalUrl, this);
                if (null == normalImage)
                    return; //will be called again when loader finishes
            } catch (IOException e) {
            } catch (TransferException e) {
            }
        }
        if (null == this.focusImage && null != this.focusUrl) {
            try {
                this.focusImage = this.loader.loadImage(this.focusUrl, this);
            } catch (IOException e) {
            } catch (TransferException e) {
            }
        }
    }

    // a failed image is replaced by a red placeholder
    public void onError(int code, String reason) {
        // A 10 by 10 pixel square stands in for the image that failed.
        int size = 10;
        Image image = Image.createImage(size, size);
        image.getGraphics().setColor(255, 0, 0);
        image.getGraphics().fillRect(0, 0, size, size);
        // The reason string is compared with both URLs to choose which slot gets the placeholder;
        // if it matches neither, nothing is stored.
        if (reason.equals(normalUrl))
            normalImage = image;
        else if (reason.equals(focusUrl))
            focusImage = image;
        // Continues with the next image that is still missing.
        this.reload();
    }

    public void onImageLoaded(Image image, String url) {
        if (url.equals(normalUrl))
            this.normalImage = image;
        else if (url.equals(focusUrl))
            focusImage = image;
        this.reload();
    }

    public void paintItem(int x, int y, int width, int height, Graphics g) {
        // The focus image is used only when it has loaded and the item is focused; otherwise the
        // normal image is shown, which may still be null.
        if (this.focusImage != null && this.focused) {
            // setImage is called only when the image actually changes.
            if (this.getImage() != this.focusImage)
                this.setImage(this.focusImage);
        } else {
            if (this.getImage() != this.normalImage)
                this.setImage(this.normalImage);
        }
        super.paintItem(x, y, width, height, g);
    }
}
