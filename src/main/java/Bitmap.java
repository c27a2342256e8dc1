/*
 * Loads a bitmap font from a resource on the first layout call and turns strings into arrays of
 * glyph indices for ImageTextLayout. load hands out one shared instance per path. layout reads the
 * resource once, filling the charset, advances, offsets and image, and every later call reuses
 * them. The resource holds, in order, a boolean case flag, a UTF character set, one advance byte
 * per character, then the glyph image, which is read from the same stream after the advance bytes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * <p>
 * A simple bitmap font, loaded on first use from a resource holding the case
 * flag, the character set, one advance per character and the glyph image.
 * </p>
 */
public final class Bitmap {
    /**
     * Instances keyed by resource path, so every load of a path shares one instance and whatever
     * it has already loaded.
     */
    private static Hashtable cache = new Hashtable();

    private String resourcePath;
    private Image image;
    private boolean caseSensitive;
    private byte[] advances;
    private short[] offsets;
    private String charset;
    private int imageHeight;
    private int spaceIndex;

    private Bitmap(String resourceName) {
        resourcePath = resourceName;
    }

    public ImageTextLayout layout(String s) {
        // A missing resource or a read error returns null and leaves image unset, so the next call
        // tries the load again.
        if (image == null) {
            InputStream input = null;
            try {
                input = getClass().getResourceAsStream(resourcePath);
                if (input != null) {
                    DataInputStream dataInput = new DataInputStream(input);
                    caseSensitive = dataInput.readBoolean();
                    String chars = charset = dataInput.readUTF();
                    spaceIndex = chars.indexOf(' ');
                    int charCount = chars.length();
                    advances = new byte[charCount];
                    offsets = new short[charCount];
                    // Offsets are the running sum of the advances, giving each glyph's x position
                    // in the image: advances 5, 7 and 6 give offsets 0, 5 and 12.
                    short offset = 0;
                    for (int i = 0; i < charCount; i++) {
                        byte advanced = dataInput.readByte();
                        advances[i] = advanced;
                        offsets[i] = offset;
                        offset += advanced;
                    }
                    image = Image.createImage(input);
                    imageHeight = image.getHeight();
                    resourcePath = null; // Mark initialized
                } else {
                    return null;
                }
            } catch (IOException e) {
                Log.log("error", "de.enough.polish.util.BitMapFont", 136, "Unable to load bitmap-font [" + resourcePath + "]", e);
                return null;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }

        if (!caseSensitive)
            s = s.toLowerCase();
        int length = s.length();
        int[] indices = new int[length];
        for (int i = length - 1; i >= 0; i--) {
            char c = s.charAt(i);
            // Newlines get -2, and characters absent from the charset get -1 from indexOf.
            if (c == '\n') {
                indices[i] = -2;
            } else
                indices[i] = charset.indexOf(c);
        }
        return new ImageTextLayout(image, indices, offsets, advances,
                imageHeight, spaceIndex, 1);
    }

    public static Bitmap load(String path) {
        Bitmap f = (Bitmap) cache.get(path);

        if (f == null) {
            f = new Bitmap(path);
            cache.put(path, f);
        }
        return f;
    }
}
