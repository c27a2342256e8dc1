/*
 * Wraps a connection run by SocketConnectionManager as blocking input and output streams. connect
 * asks the manager to open the link and waits for onConnected or onFailed. From then on, the
 * manager fills the buffer from getCursor, onDataComplete queues it, and ConnectionInput drains
 * the queue oldest first. Output goes straight to the manager for this URL. disconnect and the
 * close callbacks end in state 5, waking threads that wait on either lock.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Connection whose incoming data arrives as filled buffers queued in readBuffers. State codes are
 * listed at the state field. Where both locks are held, stateLock is always taken before bufferLock.
 */
public class StreamConnection implements ConnectionListener {
    private String url = null;

    // 0 closed, 1 connecting, 2 connected, 3 failed, 4 disconnecting, 5 closing
    private int state = 0;

    /**
     * Guards state changes and the waits in connect and disconnect.
     */
    private Object stateLock = new Object();

    /**
     * Guards readBuffers and currentBuffer; readers wait on it for data.
     */
    private Object bufferLock = new Object();

    /**
     * The buffer handed out by getCursor that the manager is still filling; it stays null until
     * the next getCursor.
     */
    private ByteCursor currentBuffer = null;

    public int counter = 0;

    /**
     * Filled buffers waiting to be read, only touched under bufferLock.
     */
    private Vector readBuffers = new Vector();

    private class ConnectionInput extends InputStream {
        private final StreamConnection owner;

        private ConnectionInput(StreamConnection connection) {
            this.owner = connection;
        }

        public int available() throws IOException {
            synchronized (bufferLock) {
                // With the connection gone, queued data can still be read; the error comes only
                // once the queue is empty.
                if ((readBuffers.size() == 0) && (state != 2)) {
                    throw new IOException("Not connected!");
                }
                if (readBuffers.size() == 0) {
                    return 0;
                }
                // Counts the head buffer only, so this may be less than all the queued bytes.
                return ((ByteCursor) readBuffers.elementAt(0)).remaining();
            }
        }

        public int read() throws IOException {
            byte value;
            synchronized (bufferLock) {
                // Woken by onDataComplete or by a close path. Interrupts are swallowed and the
                // condition is checked again.
                while ((readBuffers.size() == 0) && (state == 2)) {
                    try {
                        bufferLock.wait();
                    } catch (InterruptedException ie) {
                    }
                }
                if ((readBuffers.size() == 0) && (state != 2)) {
                    throw new IOException("Not connected!");
                } else {
                    ByteCursor buffer = (ByteCursor) readBuffers.elementAt(0);
                    value = buffer.getData()[buffer.getPosition()];
                    buffer.advance(1);
                    if (buffer.remaining() == 0) {
                        readBuffers.removeElementAt(0);
                        buffer.release();
                    }
                }
            }
            // Masking turns the signed byte into 0 to 255. End of stream is never -1: a closed
            // connection with no data left raises IOException instead.
            return value & 0xff;
        }

        public int read(byte[] data) throws IOException {
            return read(data, 0, data.length);
        }

        /**
         * Same waiting rule as read(), but takes as many bytes as the head buffer allows.
         */
        public int read(byte[] data, int off, int len) throws IOException {
            synchronized (bufferLock) {
                while ((readBuffers.size() == 0) && (state == 2)) {
                    try {
                        bufferLock.wait();
                    } catch (InterruptedException ie) {
                    }
                }
                if ((readBuffers.size() == 0) && (state != 2)) {
                    throw new IOException("Not connected!");
                } else {
                    ByteCursor buffer = (ByteCursor) readBuffers.elementAt(0);
                    // Copies from the head buffer only, so fewer than len bytes may come back: len
                    // 100 with 40 left in the head returns 40.
                    int n = len;
                    if (buffer.remaining() < n) {
                        n = buffer.remaining();
                    }
                    System.arraycopy(buffer.getData(), buffer.getPosition(),
                            data, off, n);
                    buffer.advance(n);
                    // The emptied buffer is dropped and released, so the next read starts on the
                    // following buffer.
                    if (buffer.remaining() == 0) {
                        readBuffers.removeElementAt(0);
                        buffer.release();
                    }
                    return n;
                }
            }
        }
    }

    private class ConnectionOutput extends OutputStream {
        private final StreamConnection owner;

        private ConnectionOutput(StreamConnection connection) {
            this.owner = connection;
        }

        /**
         * Each call sends its bytes at once with no local buffering, so a single-byte write goes
         * out as its own one-byte array.
         */
        public void write(int value) throws IOException {
            if (state != 2) {
                throw new IOException("Not connected!");
            }
            byte[] buf = new byte[1];
            buf[0] = (byte) (value & 0xff);
            SocketConnectionManager.getInstance().sendDataAndWait(url, buf);
        }

        public void write(byte[] data) throws IOException {
            if (state != 2) {
                throw new IOException("Not connected!");
            }

            SocketConnectionManager.getInstance().sendDataAndWait(url, data);
        }

        public void write(byte[] data, int off, int len) throws IOException {
            if (state != 2) {
                throw new IOException("Not connected!");
            }

            // Only the slice from off to off+len is copied, since the manager is given a whole
            // array.
            byte[] copy = new byte[len];
            for (int i = off; i < off + len; i++) {
                copy[i - off] = data[i];
            }
            SocketConnectionManager.getInstance().sendDataAndWait(url, copy);
        }
    }

    public void connect(String url) throws IOException {
        this.url = url;
        synchronized (stateLock) {
            state = 1;
            SocketConnectionManager.getInstance().openConnection(url, this);
            // Polls every 500 ms until a callback moves the state off 1. Only state 3 raises;
            // reaching 5 while connecting returns without an error.
            while (state == 1) {
                try {
                    stateLock.wait(500);
                } catch (InterruptedException ie) {
                }
            }
        }
        if (state == 3) {
            throw new IOException("Connection failed");
        }
    }

    public void disconnect() {
        synchronized (stateLock) {
            // Only an open or opening link is asked to close. In either case, the call then waits
            // until a callback has moved the state out of 2 and 4.
            if ((state == 2) || (state == 1)) {
                state = 4;
                SocketConnectionManager.getInstance().closeConnection(url);
                synchronized (stateLock) {
                    stateLock.notifyAll();
                }
            }
            while ((state == 2) || (state == 4)) {
                try {
                    stateLock.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
        // Discards unread data, including a buffer the manager was still filling.
        synchronized (bufferLock) {
            if (readBuffers != null) {
                readBuffers.removeAllElements();
            }
            currentBuffer = null;
            // a reader still blocked in read() wakes up and finds the connection closed
            bufferLock.notifyAll();
        }
    }

    public boolean isConnected() {
        return (state == 2);
    }

    /**
     * A stream can be opened only while connected. Every stream reads from the same queue, so
     * several streams share one data flow.
     */
    public InputStream openInputStream() throws IOException {
        if (state != 2) {
            throw new IOException("Not connected!");
        }
        return new ConnectionInput(this);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        if (state != 2) {
            throw new IOException("Not connected!");
        }
        return new ConnectionOutput(this);
    }

    public void onFailed(String url) {
        synchronized (stateLock) {
            // A failure while connecting is reported to connect as state 3. A failure on an open
            // or closing link ends in state 5 and wakes both readers and disconnect.
            if (state == 1) {
                state = 3;
                stateLock.notifyAll();
            }
            if ((state == 2) || (state == 4)) {
                state = 5;
                synchronized (bufferLock) {
                    bufferLock.notifyAll();
                }
                stateLock.notifyAll();
            }
        }
    }

    /**
     * Sets state 2 from any state and wakes connect.
     */
    public void onConnected(String url) {
        synchronized (stateLock) {
            state = 2;
            stateLock.notifyAll();
        }
    }

    /**
     * Always ends in state 5. Readers are only woken if the connection was open; disconnect is
     * woken in any case.
     */
    public void onClosed(String url) {
        synchronized (stateLock) {
            if (state == 2) {
                state = 5;
                synchronized (bufferLock) {
                    bufferLock.notifyAll();
                }
            } else {
                state = 5;
            }
            stateLock.notifyAll();
        }
    }

    /**
     * The manager has filled currentBuffer. Flipping makes it readable, and clearing the field
     * makes getCursor create a fresh one.
     */
    public void onDataComplete(String url) {
        synchronized (bufferLock) {
            // Readers blocked on an empty queue are woken once the buffer is queued.
            currentBuffer.flip();
            readBuffers.addElement(currentBuffer);
            currentBuffer = null;

            bufferLock.notifyAll();
        }
    }

    /**
     * Returns the same 1024-byte buffer until onDataComplete queues it.
     */
    public ByteCursor getCursor() {
        synchronized (bufferLock) {
            if (currentBuffer == null) {
                currentBuffer = new ByteCursor(1024) {
                    private final StreamConnection owner;

                    public boolean isAtLimit() {
                        return true;
                    }

                    {
                        owner = StreamConnection.this;
                    }
                };
            }
            return currentBuffer;
        }
    }

    /**
     * Unlike onClosed, this wakes readers whatever the prior state.
     */
    public void onSessionLost() {
        synchronized (stateLock) {
            state = 5;
            synchronized (bufferLock) {
                bufferLock.notifyAll();
            }
            stateLock.notifyAll();
        }
    }
}
