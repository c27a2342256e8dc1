/**
 * Callbacks receiving an entry with its form state, an int code, or raw bytes.
 */
public interface DownloadListener {
    public abstract void onResponse(FormState formstate, String s,
                                 String info);

    public abstract void onHttpError(int i);

    public abstract void onData(byte[] bs);
}
