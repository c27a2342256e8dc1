/**
 * Receives the result of a Downloader: the response of a 200 with its content type and x-m2active-cache-control
 * value, the HTTP status or pseudo-code (600-605) of a failure, or raw bytes.
 */
public interface DownloadListener {
    public abstract void onResponse(FormState response, String contentType,
                                 String cacheControl);

    public abstract void onHttpError(int code);

    public abstract void onData(byte[] data);
}
