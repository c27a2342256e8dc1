/*
 * Runs one blocking HTTP request through the MIDP connection framework and turns the reply into an
 * HttpResponse holding the status, the response headers under lower-case names and, for a 200
 * reply, the body. resolve keeps the connection and streams in fields so that reset, called from
 * another thread, can set the cancel flag and close them; both close them under the same lock. The
 * public state field tracks progress: 0 while connecting, 1 while waiting for the status, 2 once
 * headers arrive, 3 once body data comes in. Failures become the codes 600 (SecurityException),
 * 601 (IOException, other exceptions and errors) and 602 (OutOfMemoryError). Each finished
 * download also adds to the static throughput counters in HttpConnectionManager.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class DirectHttpTransport implements ContentSource {

    private HttpRequest request;
    /**
     * Written by reset on another thread and read by resolve between steps, so it is volatile;
     * resolve clears it on entry, so a reset made before resolve starts has no effect.
     */
    private volatile boolean cancelled;
    private HttpConnection connection = null;
    /**
     * Used only when no body length is known; it collects the body one byte at a time.
     */
    private ByteArrayOutputStream chunkBuffer = null;
    private InputStream input = null;
    private OutputStream output = null;
    // 0 connecting, 1 waiting for the response, 2 headers read, 3 receiving data
    public int state = -1;

    /**
     * The flag is set before anything is closed, so a read in resolve that fails because its
     * stream was closed finds cancelled true and builds no error response. Close failures are
     * ignored, and each field is nulled so the finally block of resolve does not close it again.
     */
    public void reset() {
        cancelled = true;
        try {
            synchronized (this) {
                if (null != connection) {
                    connection.close();
                    connection = null;
                }
                if (null != input) {
                    input.close();
                    input = null;
                }
                if (null != chunkBuffer) {
                    chunkBuffer.close();
                    chunkBuffer = null;
                }
            }
        } catch (IOException ex) {
        } catch (Exception ex) {
        }
    }


    /**
     * Returns null when reset comes before the status is read, or when any failure is caught after
     * reset.
     */
    public HttpResponse resolve(HttpRequest request) {
        cancelled = false;
        this.request = request;
        byte[] data = null;
        HttpResponse lastResponse = null;


        // This puts the header into the caller's own request.headers table.
        request.headers.put("Connection", "close"); // disable keep-alive...

        try {
            if (!cancelled){
            state = 0;
            // The third argument asks the platform to time out blocked connection calls.
            connection = (HttpConnection) Connector.open(request.url, Connector.READ_WRITE, true);
            
            Enumeration enumeration = request.headers.keys();
            String key = null;
            while (enumeration.hasMoreElements()) {
                key = (String) enumeration.nextElement();
                connection.setRequestProperty(key, (String) request.headers.get(key));
            } // wh

            // A non-null body makes the request a form-encoded POST; this Content-Type is set
            // after the caller's headers and replaces any of theirs.
            if (request.body != null) {
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            } else {
                connection.setRequestMethod(HttpConnection.GET);
            }

            if (request.body != null) {
                output = connection.openOutputStream();
                output.write(request.body.getBytes("UTF-8"));
                output.close();
            } // fi

            if (!cancelled) {
                state = 1;
                // This call sends the request and blocks until the status line arrives.
                int code = connection.getResponseCode();
                state = 2;

                Hashtable responseHeaders = new Hashtable();
                String name, value;
                int i = 0;
                // Header indexes are read from 0 upward until getHeaderFieldKey returns null.
                // Names are lower-cased so later lookups ignore case; for example Set-Cookie: a=1
                // and Set-Cookie: b=2 are stored as "a=1\nb=2".
                name = this.connection.getHeaderFieldKey(i);
                value = this.connection.getHeaderField(i);
                while (null != name) {
                    // a repeated header (Set-Cookie) keeps all its values, joined by '\n'
                    String previous = (String) responseHeaders.get(name.toLowerCase());
                    responseHeaders.put(name.toLowerCase(), previous == null ? value : previous + "\n" + value);
                    i++;
                    name = connection.getHeaderFieldKey(i);
                    value = connection.getHeaderField(i);
                } // wh

                if (code == HttpConnection.HTTP_OK && !cancelled) {
                    input = connection.openInputStream();
                    // getLength gives -1 when the server sends no length.
                    int capacity = (int) connection.getLength();

                    // ugly hack: if capacity is <= 0, then try to fetch it from
                    // our special header field X-M2Active-Content-Length
                    String contentLen = (String) responseHeaders.get("x-m2active-content-length");
                    if (capacity <= 0 && contentLen != null) {
                        // A non-numeric value throws NumberFormatException, which the Exception
                        // handler turns into 601.
                        capacity = Integer.valueOf(contentLen).intValue();
                    } // fi

                    if ((null != request.progress) && (capacity > 0)) {
                        request.progress.setMaximum(capacity);
                        request.progress.setValue(0);
                    } // fi

                    long startTime = System.currentTimeMillis();
                    long downloadTime = 0;
                    // Each read asks for at most 1260 bytes. For example, a 3000-byte body takes
                    // at least three reads: 1260, 1260 and 480. The loop ends when the buffer is
                    // full or cancelled is set.
                    if (capacity > 0) {
                        // known content length: read into a preallocated
                        // fixed length buffer
                        data = new byte[capacity];
                        int l = 0, bytesRead = 0;
                        while (!cancelled && bytesRead != capacity && l != -1) {
                            l = capacity - bytesRead; // remaining bytes till full buffer
                            l = (l > 1260) ? 1260 : l; // buffersize
                            l = input.read(data, bytesRead, l);
                            if (l == -1) {
                                // the body ended before its Content-Length
                                throw new IOException("body shorter than its length");
                            }
                            bytesRead += l;
                            if (l > 0) {
                                state = 3;
                            }
                            if (null != request.progress) {
                                request.progress.setValue(bytesRead);
                            }
                        } // wh
                        downloadTime = System.currentTimeMillis() - startTime;
                    } else
                    // chunked transfer coding
                    if (capacity < 0) {
                        // always download chunked content without progress bar,
                        // byte by byte into a ByteArrayOutputStream
                        chunkBuffer = new ByteArrayOutputStream();
                        try {
                            int l;
                            while (!cancelled && (l = input.read()) != -1) {
                                state = 3;
                                chunkBuffer.write(l);
                            } // wh
                        } catch (IOException e) {
                            // keep what has been read so far; fail only if
                            // nothing was read at all
                            if (chunkBuffer.size() == 0) {
                                throw new IOException("error reading chunked data");
                            } // fi
                        } // yrt

                        downloadTime = System.currentTimeMillis() - startTime;
                        // A cancelled download leaves data null.
                        if (!cancelled) {
                            data = chunkBuffer.toByteArray();
                        } // fi
                    } else {
                        // A length of 0 means no body: data stays null and the response length is
                        // 0.
                        state = 3;
                    } // fi

                    // connectionQuality is a running average over all downloads. For example, if
                    // the totals start at 0, then 1000 bytes in 500 ms give 8000 bits and
                    // 8000*1000/500 = 16000 bits/s. A download that took 0 ms is left out of the
                    // average but still counts toward bytesTransferred.
                    if (null != data) {
                        // update connection quality
                        if (downloadTime > 0) {
                            int bits = data.length * 8;
                            HttpConnectionManager.totalBits += bits;
                            HttpConnectionManager.totalDownloadTime += downloadTime; // delta time
                            // connectionQuality is in bits/sec
                            HttpConnectionManager.connectionQuality = (int) ((HttpConnectionManager.totalBits * 1000L) / HttpConnectionManager.totalDownloadTime);
                        } // fi
                        HttpConnectionManager.bytesTransferred += data.length;
                    } // fi

                    
                    lastResponse = new HttpResponse(code, responseHeaders,
                            data, (null != data) ? data.length : 0);
                } else if (!cancelled) {
                    // not HTTP_OK: response without a body
                    lastResponse = new HttpResponse(code, responseHeaders,
                            null, 0);
                }
            } // fi
            } // fi
        } catch (SecurityException e){
            // Only this failure is logged, and only when the request asks for it.
            if (request.logErrors){
                Log.log("error","com.service2media.m2active.HttpTransport",
                        214,"Not allowed to open connection",e);
            }
            if (!cancelled){
                lastResponse = new HttpResponse(600);
            }
        }catch (IOException ex) {
            if (!cancelled) {
                // Also covers a body that ended short of its length and a stream closed by reset,
                // although reset leaves the result null.
                lastResponse = new HttpResponse(601);
            } // fi
        } catch (Exception ex) {
            if (!cancelled){
                lastResponse = new HttpResponse(601);
            }
        } catch (OutOfMemoryError e) {
            // The preallocated buffer for a large declared length is the likely cause, so this
            // path logs the URL.
            Log.log("error", "com.service2media.m2active.HttpTransport",
                    234, "Not enough memory to download ",request.url);
            if (!cancelled){
                lastResponse = new HttpResponse(602);
            }
            
        } catch (Error e) {
            Log.log("error", "com.service2media.m2active.HttpTransport",
                    240, "Error: ", e.getClass().getName());
            if (!cancelled){
                lastResponse = new HttpResponse(601);
            }
        } finally {
            // try to close streams
            try {
                // Takes the same lock as reset, so the two never close these fields at the same
                // time.
                synchronized (this) {
                    if (null != connection) {
                        connection.close();
                        connection = null;
                    }
                    if (null != input) {
                        input.close();
                        input = null;
                    }
                    if (null != chunkBuffer) {
                        chunkBuffer.close();
                        chunkBuffer = null;
                    }
                }
            } catch (IOException ex) {
                // ignore
            } catch (Exception ex) {
                // ignore exception
            } // yrt
        } // yrt

        return lastResponse;
    }
}
