/**
 * Walks the parts of a text separated by one character: "10,20,30" with ',' gives "10", "20" and
 * "30". An empty text is one empty part.
 */
public class Splitter {

	private final String text;
	private final char separator;
	/** Start of the next part, past the end when all parts are read. */
	private int position = 0;

	public Splitter(String text, char separator) {
		this.text = text;
		this.separator = separator;
	}

	/** The number of parts: the separators plus one. */
	public int size() {
		// Counts from the whole text, whatever position has reached.
		int count = 1;
		for (int i = text.indexOf(separator); i != -1; i = text.indexOf(separator, i + 1)) {
			count++;
		}
		return count;
	}

	public boolean hasNext() {
		// Uses <= so a trailing separator gives a final empty part: "a," gives "a" and "".
		return position <= text.length();
	}

	/** The next part. */
	public String next() {
		int end = text.indexOf(separator, position);
		if (end == -1) {
			end = text.length();
		}
		String part = text.substring(position, end);
		// Steps over the separator; after the last part position is length + 1.
		position = end + 1;
		return part;
	}
}
