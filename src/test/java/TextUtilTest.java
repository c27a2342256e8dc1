import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextUtilTest {

	@BeforeClass
	public static void host() {
		MidpHost.start();
	}

	@Test
	public void wrappedLinesFitAndAreThePiecesOfTheText() {
		Font font = Font.getDefaultFont();
		String text = "the quick brown fox jumps\nover an extraordinarilylongword";
		int width = font.stringWidth("the quick brown");
		String[] lines = StringUtil.wrapString(text, font, width, width);
		assertEquals("the quick brown", lines[0]);
		assertEquals("fox jumps", lines[1]);
		StringBuffer rest = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertEquals(true, lines[i].length() > 0 && font.stringWidth(lines[i]) <= width);
			rest.append(lines[i]);
		}
		// a word longer than the line is cut, nothing is lost but the break characters
		assertEquals("thequickbrownfoxjumpsoveranextraordinarilylongword", rest.toString().replace(" ", ""));
		assertEquals(1, StringUtil.wrapString("", font, 10, 10).length);
	}

	@Test
	public void formValueSurvivesEncodeAndDecodeAndSplitKeepsEmptyPieces() {
		String value = "a&b=c d/\u00e9+";
		String encoded = UrlEncoder.encode(value);
		assertEquals("a%26b%3Dc%20d%2F%C3%A9%2B", encoded);
		assertEquals(value, UrlEncoder.decode(encoded));
		assertEquals("x y", UrlEncoder.decode("x+y"));
		assertEquals(3, StringUtil.split("a,,b", ',').length);
	}
}
