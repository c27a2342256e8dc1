import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Read-only rich text as MixScene builds it from a flowlayoutitem.
 */
public class RichTextTest {
	private static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<mixscene><title>T</title><mixitems>"
			+ "<flowlayoutitem><idx>1</idx><content>"
			+ "<text><content>Hello there</content></text>"
			+ "<link><content>more</content><command><url>/more.xml</url><text>More</text></command></link>"
			+ "<br/>"
			+ "<text><content>Second</content></text>"
			+ "</content></flowlayoutitem>"
			+ "</mixitems></mixscene>";

	private static Command fired;

	@BeforeClass
	public static void host() {
		MidpHost.start();
		new M2Active() {
			public void commandAction(Command c, Displayable d) {
				fired = c;
			}
		};
	}

	@Test
	public void contentBlockIsLaidOutInLinesAndFireRunsTheLink() throws Exception {
		MixScene scene = (MixScene) new SceneLoader().parseScene(DOC);
		RichTextItem item = (RichTextItem) ((ResultEntry) scene.items.elementAt(0)).screen;
		assertEquals("Hello there" + "more" + "\n" + "Second", item.items.toString());

		// text and link on the first line, the break puts "Second" on a second one
		int h = Font.getDefaultFont().getHeight();
		int height = item.computeHeight(200);
		assertTrue(height >= 2 * h);

		// DOWN focuses the link, and its box (after "Hello there") is the area to scroll to
		int[] box = new int[4];
		assertTrue(item.handleInput(Canvas.DOWN, 200, 300, box));
		assertTrue(box[0] > 0 && box[2] > 0);

		item.onKeyPressed(-5);
		assertNotNull(fired);
		assertSame(item.items.getSelectedCommand(), fired);
		assertEquals("/more.xml", ((ContentCommand) fired).getText());
	}

	@Test
	public void imageThatDoesNotFitTheLineGoesToTheNextOne() {
		Hashtable size = new Hashtable();
		size.put("width", "20");
		size.put("height", "20");
		Vector items = new Vector();
		items.addElement(new WrappedTextItem(new Hashtable(), "abc", null));
		items.addElement(new ImageLink(size, "/smilies/smile.png", null, ":-)", null));
		RichTextFlow flow = new RichTextFlow(items);
		int textWidth = Font.getDefaultFont().stringWidth("abc");
		int h = Font.getDefaultFont().getHeight();

		// one line (a line ends one pixel below its tallest box), then two
		flow.relayout(textWidth + 30);
		assertEquals(Math.max(h, 20) + 1, flow.getContentHeight());
		flow.relayout(textWidth + 10);
		assertTrue(flow.getContentHeight() >= h + 20);
		assertEquals("abc:-)", flow.toString());
	}
}
