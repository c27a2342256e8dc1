import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

public class XmlReaderTest {

	@Test
	public void sceneIsReadEventByEventWithAttributesAndText() throws Exception {
		XmlReader parser = new XmlReader();
		parser.setInput(new StringReader("<?xml version=\"1.0\"?><mixscene><title color=\"#ff0000\" size=\"2\">Hello</title></mixscene>"));
		assertEquals(2, parser.start());
		assertEquals("mixscene", parser.getName());
		assertEquals(2, parser.next());
		assertEquals("title", parser.getName());
		assertEquals(2, parser.getAttributeCount());
		assertEquals("size", parser.getAttributeName(1));
		assertEquals("#ff0000", parser.getAttributeValue(0));
		assertEquals(4, parser.nextEvent());
		assertEquals("Hello", parser.getText());
		assertEquals(3, parser.next());
		assertEquals("title", parser.getName());
		assertEquals(3, parser.next());
		assertEquals(1, parser.next());
	}

	@Test
	public void malformedSceneRaisesProcessException() throws Exception {
		XmlReader parser = new XmlReader();
		parser.open(new StringReader("<mixscene><title>Hello</mixscene>"));
		try {
			while (parser.next() != 1) {
			}
			fail("no exception");
		} catch (ProcessException e) {
			// expected: end tag does not match
		}
	}
}
