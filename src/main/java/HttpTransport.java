/**
 * A platform HTTP transport that may stand in front of the direct one (DirectHttpTransport).
 * This build has none: getTransport() returns null and sets lastStatus to 601, which makes
 * HttpConnectionManager use DirectHttpTransport.
 */
public abstract class HttpTransport implements ContentSource {
	/** Why getTransport() gave no transport: 600 = no permission, 601 = none, use the direct one. */
	public static int lastStatus = 0;

	/**
	 * Always sets lastStatus to 601 and returns null, so callers fall back to the direct
	 * transport.
	 */
	public static HttpTransport getTransport() {
		lastStatus = 601;
		return null;
	}
}
