import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * URL encoding of form values and URL parts (UTF-8, %XX), and its reverse.
 */
public class UrlEncoder {

	private static final String HEX = "0123456789ABCDEF";

	/** Percent-encodes the UTF-8 bytes of s, all but the unreserved characters. */
	public static String encode(String s) {
		StringBuffer out = new StringBuffer();
		try {
			encode(s.getBytes("UTF-8"), out);
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default encoding when UTF-8 is not supported.
			encode(s.getBytes(), out);
		}
		return out.toString();
	}

	/** Percent-encodes all but the unreserved characters (A-Z a-z 0-9 - _ . ~). */
	public static void encode(byte[] bytes, StringBuffer out) {
		for (int i = 0; i < bytes.length; i++) {
			// The mask turns bytes above 127 into 128..255 for the hex lookup, so byte -61 gives
			// 195 and "%C3".
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '~') {
				out.append((char) b);
			} else {
				// A space becomes "%20", never "+".
				out.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
			}
		}
	}

	/** Reverses encode: %XX bytes and '+' (a space), read as UTF-8. */
	public static String decode(String s) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int length = s.length();
		for (int i = 0; i < length; i++) {
			char c = s.charAt(i);
			// A '%' followed by fewer than two chars is copied as it is; non-hex digits throw
			// NumberFormatException.
			if (c == '%' && i + 2 < length) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+') {
				bytes.write(' ');
			} else {
				byte[] raw;
				try {
					// Plain chars are written as UTF-8, so they join the decoded %XX bytes in one
					// UTF-8 stream.
					raw = String.valueOf(c).getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					raw = String.valueOf(c).getBytes();
				}
				bytes.write(raw, 0, raw.length);
			}
		}
		try {
			return new String(bytes.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(bytes.toByteArray());
		}
	}
}
