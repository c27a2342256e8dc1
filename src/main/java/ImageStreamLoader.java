import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Requests media and smile images over the "image" channel and hands the
 * received image data to the decoding queue.
 */

public class ImageStreamLoader implements ConnectionListener {
  private ByteCursor buffer = null;
  // keys queued until the channel is ready
  private Vector pending;
  // keep track of the channel status
  private static boolean ready = false;
  private static boolean requested = false;
  private int state = 0;
  private int messageLength = 0;


  // state 0 --> reading the 4 byte length of the next message,
  // 1 --> reading the message of that length
  private ImageStreamLoader() {
    pending = new Vector();
  }


  // Requests an image; the request is queued and the channel opened
  // if the channel is not ready yet; while the socket is lost the key waits
  // for onSessionLost to open the channel again (the socket is connected again
  // before the reconnect calls onSessionLost, so ready is stale until then).
  public void request(String key) {
    synchronized (this) {
      SocketConnectionManager manager = SocketConnectionManager.getInstance();
      // While the manager is reconnecting, keys are queued even if ready is still set.
      if (!ready || !manager.isConnected() || manager.connecting) {
        pending.addElement(key);

        // Only one openConnection is outstanding at a time.
        if (!requested && !ready) {
          requested = true;
          SocketConnectionManager.getInstance().openConnection(
              "image", this);
        }
      } else {
        sendImage(key);
      }
    }
  }


  private void sendImage(String key) {
    ByteArrayOutputStream bytesOut = null;

    bytesOut = new ByteArrayOutputStream();

    DataOutputStream dataOut = new DataOutputStream(bytesOut);
    try {
      // A request is the key as a UTF string.
      dataOut.writeUTF(key);
      SocketConnectionManager.getInstance().sendData("image",
          bytesOut.toByteArray());

      bytesOut.close();
      bytesOut = null;

      dataOut.close();
      dataOut = null;

    } catch (IOException e) {
      Log
      .log(
          "error",
          "com.service2media.m2active.FlowImageLoader",
          275,
      "IOE: Should not happen!");
    }
  }


  // callback for the reset event
  public void onClosed(String key) {
    synchronized (this) {
      state = 0;
      // a message cut short by the reset is dropped: the next read is a length
      buffer = null;

      ready = false;
      requested = false;
    }
  }


  public void onConnected(String key) {
    synchronized (this) {
      // the channel is now live, send the key followed by all queued
      // requests
      sendImage(AppConfig.getInstance().authKey);

      while (pending.size() > 0) {
        String pendingKey = (String) pending.elementAt(0);
        pending.removeElementAt(0);

        sendImage(pendingKey);
      }

      // subsequent requests can be sent immediately
      ready = true;
      requested = false;
    }
  }


  public void onFailed(String key) {
    // Pending keys stay queued; the next request() opens the channel again.
    requested = false;

  }


  public void onSessionLost() {
    synchronized (this) {
      ready = false;
      // Keeps request() from opening a second connection while this one is being opened.
      requested = true;

      state = 0;
      buffer = null;

      SocketConnectionManager.getInstance().openConnection(
          "image", this);
    }
  }


  // overrides ConnectionListener
  public void onDataComplete(String s) {
    // the 4-byte length of the next message
    if (state == 0) {
      try {
        ByteArrayInputStream bytesIn = new ByteArrayInputStream(
            buffer.getData());

        DataInputStream dataIn = new DataInputStream(bytesIn);

        messageLength = dataIn.readInt();
      } catch (IOException ioe) {
        SocketConnectionManager.getInstance().closeConnection(
            "image");
      }

      // A negative length leaves the stream out of sync, so the channel is closed.
      if (messageLength < 0) {
        messageLength = 0;
        SocketConnectionManager.getInstance().closeConnection(
            "image");
        buffer = null;
        return;
      }

      // getCursor now sizes the next buffer to messageLength.
      state = 1;
    } else if (state == 1) {
      // Decoding runs on the scheduler, not in this callback.
      ImageCache.getScheduler().enqueue(new ImageDecodeTask(buffer.getData()));

      state = 0;

    }

    // Clearing the buffer makes getCursor allocate one sized for the next state.
    buffer = null;
  }


  // overrides ConnectionListener
  public ByteCursor getCursor() {

    // allocate big enough buffer
    if (buffer == null) {
      if (state == 0) {
        // Holds the big-endian int read by readInt.
        buffer = new ByteCursor(4);
      } else if (state == 1) {
        buffer = new ByteCursor(messageLength);
      }
    }

    return buffer;
  }

  public ImageStreamLoader(ImageCacheArg marker) {
    this();
  }
}
