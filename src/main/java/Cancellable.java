/**
 * Callbacks receiving an entry with its form state, an int code, or raw bytes.
 */
public interface Cancellable {
    public abstract void onEntry(FormState formstate, String s,
                                 String info);

    public abstract void onCode(int i);

    public abstract void onBytes(byte[] bs);
}
