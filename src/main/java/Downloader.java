import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One download: builds an HttpRequest, queues it on HttpConnectionManager and turns its result
 * into the listener's callbacks (onResponse for a 200, onHttpError with the HTTP status or the
 * transport pseudo-code otherwise). A cancelled download calls back nothing.
 */
public class Downloader {

	private boolean forceDownload;
	private boolean retry;
	private boolean cancelled;
	private DownloadListener listener;
	private HttpRequest request;
	private int requestId = -1;

	public Downloader() {
	}

	/**
	 * @param forceDownload asks caches on the way (proxies) for a fresh copy
	 */
	public Downloader(boolean forceDownload) {
		this.forceDownload = forceDownload;
	}

	/** GET. The time argument is the caller's elapsed time; it is not sent. */
	public void download(String url, long time, DownloadListener listener, ProgressGauge progress) throws IOException {
		start(url, null, listener, progress);
	}

	/**
	 * GET; with retry set, a request that fails in the transport (601) is sent once more.
	 */
	public void download(String url, long time, DownloadListener listener, boolean retry) throws IOException {
		this.retry = retry;
		start(url, null, listener, null);
	}

	/** POST of a form string (name=value&amp;...), sent as given. */
	public void download(String url, String postBody, long time, DownloadListener listener, ProgressGauge progress) throws IOException {
		start(url, postBody, listener, progress);
	}

	/**
	 * POST of form parameters, URL-encoded; a ByteCursor value is sent as its bytes. The post mode
	 * (1 formpost, 2 delayed, 3 postall) only tells how the scene collected them.
	 */
	public void download(String url, Hashtable params, byte mode, long time, DownloadListener listener, ProgressGauge progress) throws IOException {
		StringBuffer body = new StringBuffer();
		for (Enumeration e = params.keys(); e.hasMoreElements(); ) {
			String name = (String) e.nextElement();
			Object value = params.get(name);
			byte[] bytes;
			if (value instanceof ByteCursor) {
				bytes = ((ByteCursor) value).getData();
			} else {
				bytes = value.toString().getBytes("UTF-8");
			}
			if (body.length() > 0) {
				body.append('&');
			}
			UrlEncoder.encode(name.getBytes("UTF-8"), body);
			body.append('=');
			UrlEncoder.encode(bytes, body);
		}
		start(url, body.toString(), listener, progress);
	}

	private void start(String url, String body, DownloadListener listener, ProgressGauge progress) throws IOException {
		this.listener = listener;
		cancelled = false;
		request = new HttpRequest();
		request.url = url;
		request.body = body;
		request.progress = progress;
		request.resultHandler = this;
		// the user key (JAD, or the one the server assigned through x-m2active-newuserkey)
		request.headers.put("X-M2active-Userkey", AppConfig.getInstance().authKey);
		if (forceDownload) {
			request.headers.put("Cache-Control", "no-cache");
		}
		requestId = HttpConnectionManager.getInstance().enqueue(request);
	}

	/** Drops the request from the queue, or stops it while it runs; the listener hears nothing. */
	public void cancel() {
		cancelled = true;
		if (requestId != -1) {
			HttpConnectionManager.getInstance().removeRequest(requestId);
		}
	}

	/** Drops every download still waiting in the queue. */
	public static void cancelAll() {
		HttpConnectionManager.getInstance().removeAllRequests();
	}

	/** Called by HttpConnectionManager for a 200. */
	public void requestCompleted(FormState response, String contentType, String cacheControl) {
		if (!cancelled && listener != null) {
			listener.onResponse(response, contentType, cacheControl);
		}
	}

	/** Called by HttpConnectionManager with the HTTP status or the pseudo-code (600-605). */
	public void requestFailed(int code) {
		if (cancelled || listener == null) {
			return;
		}
		if (retry && code == 601) {
			retry = false;
			HttpConnectionManager.retryCount++;
			try {
				requestId = HttpConnectionManager.getInstance().enqueue(request);
				return;
			} catch (IOException e) {
				// fall through to the error
			}
		}
		listener.onHttpError(code);
	}
}
