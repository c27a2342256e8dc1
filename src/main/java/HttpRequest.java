import java.io.IOException;
import java.util.Hashtable;

/**
 * One queued HTTP request, as HttpConnectionManager and the transports read it. Downloader fills it
 * and receives its result.
 */
public class HttpRequest {
	/** Set by HttpConnectionManager.enqueue. */
	public int requestId;
	/** Absolute once enqueued (BaseUrl is put in front of a relative URL). */
	public String url;
	public Hashtable headers = new Hashtable();
	/** POST body sent as UTF-8; null makes a GET. */
	public String body;
	/** Progress gauge updated while the body arrives; may be null. */
	public ProgressGauge progress;
	public boolean logErrors = true;
	/** Receives requestCompleted or requestFailed. */
	public Downloader resultHandler;
	/** Cookies of a cookie-mode request (2 = save and clear, 3 = save, clear and restore); null for none. */
	public Hashtable cookieStore;
	public int cookieMode;

	/** LogBuffer's log upload: POSTs body to url. Its result is not used, so the listener hears nothing. */
	public void upload(String url, String body, long time, RequestListener listener, Object progress) throws IOException {
		// A new Downloader is made for each call. The listener and progress arguments are not
		// passed on, and null is given for the last two download arguments.
		new Downloader().download(url, body, time, null, null);
	}
}
