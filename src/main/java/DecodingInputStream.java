import java.io.IOException;
import java.io.InputStream;

/**
 * The loaders pass data that does not start with "<?xml" through this stream first. It decodes
 * nothing: reading fails with an IOException, so the loaders read the data as plain text.
 */
public class DecodingInputStream extends InputStream {

	/**
	 * in is neither stored nor read; the caller keeps it and closes it.
	 */
	public DecodingInputStream(InputStream in) {
	}

	public int read() throws IOException {
		throw new IOException("no decoder");
	}
}
