import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Decodes an image from a local file stream and scales it down to a maximum width.
 */
public class ImageLoader {

    /**
     * Reads length bytes from the stream and decodes them. An image wider than maxWidth is
     * scaled to maxWidth, keeping its aspect ratio. Throws AppException when the bytes cannot be
     * read.
     */
    public Image loadImage(InputStream in, int length, int maxWidth) throws AppException {
        // length must be the exact size: readFully throws on a shorter stream, and the failure
        // becomes an AppException.
        byte[] data = new byte[length];
        Image image;
        try {
            new DataInputStream(in).readFully(data);
            image = Image.createImage(data, 0, length);
        } catch (IOException e) {
            throw new AppException(e.getMessage());
        }
        // The buffer can be collected before a possible scaling.
        data = null;
        if (image.getWidth() > maxWidth)
            return M2Active.scaleImage(image, maxWidth);
        return image;
    }
}
