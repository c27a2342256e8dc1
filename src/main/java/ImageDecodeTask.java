/*
 * Decodes one server message: a UTF key, an int frame count, then the encoded image bytes. It
 * passes the result to the ImageCache listener, as an Image when there is one frame and as a
 * Sprite when there are several.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImageDecodeTask extends Task {
   public byte[] data;


   public ImageDecodeTask(byte[] data) {
     this.data = data;
   }


   public void run() {
      try {

         ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
         DataInputStream dataIn = new DataInputStream(bytesIn);

         // get key and frame count
         String key = dataIn.readUTF();
         int frameCount = dataIn.readInt();
         // The number of bytes read so far is the offset where the image data starts.
         int index = data.length - bytesIn.available();

         if (index > data.length || frameCount < 1) {
            return;
         }

         // the image data follows the key and the frame count
         Image image = Image.createImage(data, index, data.length - index);

         // call back the listener
         if (frameCount == 1) {
            ImageCache.getListener().onImageLoaded(image, key);
         } else {
            // Frames are stacked vertically at full width, so a 120 pixel tall image with 4 frames
            // gives 30 pixel frames.
            int frameHeight = image.getHeight() / frameCount;
            int w = image.getWidth();

            Sprite sprite = new Sprite(image, w, frameHeight);

            ImageCache.getListener().applySprite(sprite, key);
         }

      } catch (IOException ioe) {
      }
   }
}
