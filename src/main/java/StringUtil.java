import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * String splitting and word wrapping.
 */
public class StringUtil {

	/**
	 * Splits s at every separator; empty pieces are kept, so "a,,b" gives "a", "", "b".
	 */
	public static String[] split(String s, char separator) {
		Splitter parts = new Splitter(s, separator);
		// size() and next() split on the same separator, so exactly size() parts are read.
		String[] result = new String[parts.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = parts.next();
		return result;
	}

	/**
	 * Wraps text into lines no wider than firstLineWidth (first line) and lineWidth (the others),
	 * measured with the font. Lines break after the last space that fits and at '\n'; a word
	 * longer than a line is cut. Each line is a piece of text as it stands, so text minus the
	 * first line's length is the rest. An empty text gives one empty line. font is a Font or a Bitmap.
	 */
	public static String[] wrapString(String text, Object font, int firstLineWidth, int lineWidth) {
		Vector lines = new Vector();
		int length = text.length();
		int width = firstLineWidth;
		int start = 0;
		while (start < length) {
			int end = start;
			int lastSpace = -1;
			// Grows the line one character at a time while the measured prefix still fits.
			while (end < length && text.charAt(end) != '\n' && width(font, text, start, end + 1) <= width) {
				if (text.charAt(end) == ' ')
					lastSpace = end;
				end++;
			}
			if (end < length && text.charAt(end) != '\n' && text.charAt(end) != ' ') {
				// the line is full inside a word: break at the last space, or cut the word
				if (lastSpace > start)
					end = lastSpace;
				else if (end == start)
					end = start + 1;
			}
			// Every pass takes at least one character, so the loop ends; a character wider than
			// the line becomes a line of its own.
			lines.addElement(text.substring(start, end));
			start = end;
			// Drops spaces at the start of the next line and one newline, so "a\n\nb" gives "a",
			// "" and "b".
			while (start < length && text.charAt(start) == ' ')
				start++;
			if (start < length && text.charAt(start) == '\n')
				start++;
			// Only the first line uses firstLineWidth.
			width = lineWidth;
		}
		if (lines.size() == 0)
			lines.addElement("");
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static int width(Object font, String text, int start, int end) {
		if (font instanceof Font)
			return ((Font) font).substringWidth(text, start, end - start);
		ImageTextLayout layout = ((Bitmap) font).layout(text.substring(start, end));
		// A text that cannot be laid out counts as 0 wide.
		return layout == null ? 0 : layout.getMaxWidth();
	}
}
