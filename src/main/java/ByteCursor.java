/**
 * Position and limit over a byte array; writing then calling flip turns the written part into the
 * readable range.
 */
public class ByteCursor {
	private byte[] data;
	private int position = 0;
	private int limit = 0;

	public ByteCursor(byte[] data) {
		this.data = data;
		this.limit = data.length;
		this.position = 0;
	}

	public ByteCursor(int size) {
		this.data = new byte[size];
		this.limit = size;
	}

	public byte[] getData() {
		return this.data;
	}

	public int getPosition() {
		return this.position;
	}

	public void advance(int amount) {
		this.position += amount;
	}

	public int remaining() {
		return this.limit - this.position;
	}

	public boolean isAtLimit() {
		return this.position == this.limit;
	}

	/**
	 * Example: after 10 bytes are written, flip sets limit 10 and position 0.
	 */
	public void flip() {
		this.limit = this.position;
		this.position = 0;
	}

	public void reset() {
		this.limit = this.data.length;
		this.position = 0;
	}

	public int getLimit() {
		return this.limit;
	}

	public void release() {
		this.data = null;
	}
}
