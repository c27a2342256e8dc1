import javax.microedition.lcdui.Image;

/**
 * Receives the result of an image load: the image with the URL it was loaded for, or an error
 * code (an HTTP status or 601 for undecodable data) with that URL.
 */
public interface ImageCallback {

    public abstract void onImageLoaded(Image image, String url);

    /**
     * Called for a load that ends without an image.
     */
    public abstract void onError(int errorCode, String url);
}
