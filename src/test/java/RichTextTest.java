import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

	/**
	 * Static because the M2Active subclass below is the only place that sets it.
	 */
	private static Command fired;

	@BeforeClass
	public static void host() {
		MidpHost.start();
		// Never kept here: the assertions after the fire key rely on constructing it being enough
		// for link commands to reach commandAction.
		new M2Active() {
			public void commandAction(Command c, Displayable d) {
				fired = c;
			}
		};
	}

	@Test
	public void contentBlockIsLaidOutInLinesAndFireRunsTheLink() throws Exception {
		MixScene scene = (MixScene) new SceneLoader().parseScene(DOC);
		RichTextItem item = (RichTextItem) ((ItemEntry) scene.items.elementAt(0)).item;
		// The flow's text joins the text items, the link's content and "\n" for the break, with
		// nothing between them.
		assertEquals("Hello there" + "more" + "\n" + "Second", item.items.toString());

		// text and link on the first line, the break puts "Second" on a second one
		int h = Font.getDefaultFont().getHeight();
		// Width 200 gives two lines of the default font, so at least 2 * h.
		int height = item.computeHeight(200);
		assertTrue(height >= 2 * h);
		// the form asks again at the same width: the item keeps its height
		assertEquals(height, item.computeHeight(200));

		// DOWN focuses the link, and its box (after "Hello there") is the area to scroll to
		int[] box = new int[4];
		// True means the item used the key; box is filled with the focused link's x, y, width and
		// height, and x > 0 because the link comes after "Hello there".
		assertTrue(item.handleInput(Canvas.DOWN, 200, 300, box));
		assertTrue(box[0] > 0 && box[2] > 0);

		item.onKeyPressed(-5);
		assertNotNull(fired);
		assertSame(item.items.getSelectedCommand(), fired);
		// getText gives the link's url, not its label "More".
		assertEquals("/more.xml", ((ContentCommand) fired).getText());
	}

	@Test
	public void downScrollsToTheLinkWhereItIsDrawn() throws Exception {
		// some twenty wrapped lines between two links: laid out wider than the item, the text above
		// the second link would take a line less
		String[] words = "The quick brown fox jumps over the lazy dog while the rain falls softly on the old town square".split(" ");
		String text = "";
		// 130 words, each after a space, about twenty lines at the form's width.
		for (int i = 0; i < 130; i++)
			text += " " + words[i % words.length];
		MixForm form = (MixForm) MidpHost.ready("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mixscene><mixitems>"
				+ "<flowlayoutitem><idx>1</idx><content><text><content>The quick brown fox </content></text>"
				+ "<link><content>more</content><command><url>/more.xml</url></command></link>"
				+ "<text><content>" + text + " </content></text>"
				+ "<link><content>Second</content><command><url>/b.xml</url></command></link>"
				+ "<text><content> over the lazy dog</content></text></content></flowlayoutitem></mixitems></mixscene>").getScreen();
		// Set the size before painting so the form lays its items out at 240 pixels wide.
		form.sizeChanged(240, 320);
		form.paint(Image.createImage(240, 320).getGraphics());
		form.pressed(-2, Canvas.DOWN);
		// the box the form scrolls to is the link's box in the text laid out at the item's width
		RichTextItem item = (RichTextItem) ((ContentForm) form).items.getItem(0);
		int[] box = new int[4];
		// Stepping UP and back DOWN lands on the same link and fills box from a layout at
		// item.width, which visibleY must match.
		item.items.handleNavigation(Canvas.UP, item.width, 0, box);
		item.items.handleNavigation(Canvas.DOWN, item.width, 0, box);
		assertEquals(box[1], item.visibleY);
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
		// The image is 20 high, so with a 16-pixel font the one line is max(16, 20) + 1 = 21.
		assertEquals(Math.max(h, 20) + 1, flow.getContentHeight());
		// 10 pixels left after "abc" is less than the 20-pixel image, so it wraps below the text.
		flow.relayout(textWidth + 10);
		assertTrue(flow.getContentHeight() >= h + 20);
		assertEquals("abc:-)", flow.toString());
	}

	@Test
	public void aSecondRightFloatGoesBelowTheFirst() {
		Vector items = new Vector();
		// Counting down so the first float is 40 high and the second 20.
		for (int i = 2; i > 0; i--) {
			Hashtable style = new Hashtable();
			style.put("display", "float-right");
			style.put("width", "30");
			style.put("height", "" + 20 * i);
			items.addElement(new ImageLink(style, "/smilies/smile.png", null, ":-)", null));
		}
		RichTextFlow flow = new RichTextFlow(items);
		flow.relayout(100);
		// the second float (20 high) is below the first (40 high), not over it
		assertTrue(flow.getContentHeight() >= 40 + 20);
	}

	@Test
	public void theSelectionStaysOnItsLinkWhenItemsAreRemovedAndGoesWhenAllAreCleared() throws Exception {
		MixScene scene = (MixScene) new SceneLoader().parseScene("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<mixscene><mixitems><flowlayoutitem><idx>1</idx><content>"
				+ "<link><content>a</content><command><url>/a.xml</url></command></link><text><content>t</content></text>"
				+ "<link><content>b</content><command><url>/b.xml</url></command></link>"
				+ "<link><content>c</content><command><url>/c.xml</url></command></link>"
				+ "</content></flowlayoutitem></mixitems></mixscene>");
		RichTextFlow flow = ((RichTextItem) ((ItemEntry) scene.items.elementAt(0)).item).items;
		int[] box = new int[4];
		// Three DOWNs select a, b and c in turn, so c ends up selected.
		for (int i = 0; i < 3; i++)
			flow.handleNavigation(Canvas.DOWN, 200, 0, box);
		// Index 2 is link b (a is 0, text t is 1); c, selected, keeps the selection after it moves
		// up.
		flow.removeItems(2, 1);
		assertEquals("/c.xml", flow.getSelectedCommand().getText());

		flow.clearItems();
		Vector text = new Vector();
		text.addElement(new WrappedTextItem(new Hashtable(), "plain", null));
		flow.appendItems(text);
		// With only plain text left there is no link to select, so UP is not taken.
		assertFalse(flow.handleNavigation(Canvas.UP, 200, 0, box));
	}

	/**
	 * Laying out glyphs wider than the width must still end; the timeout turns a hang into a
	 * failure.
	 */
	@Test(timeout = 10000)
	public void bitmapTextKeepsAWideGlyphOnItsLineAndDrawsTheLinesBelowAClippedOne() {
		Bitmap font = Bitmap.load("/medium.bmf");
		ImageTextLayout narrow = font.layout("mm");
		// Width 1 is narrower than an "m", so each one keeps a row of its own: two rows.
		narrow.layout(1, 1, 0, Graphics.LEFT);
		assertEquals(2 * narrow.getRowHeight(), narrow.getTotalHeight());

		ImageTextLayout text = font.layout("mmmmmmmm\nm");
		int row = text.getRowHeight();
		Image image = Image.createImage(100, 2 * row);
		Graphics g = image.getGraphics();
		// Ten pixels wide: the eight m's of the first line run past the right edge of the clip.
		g.setClip(0, 0, 10, 2 * row);
		text.draw(0, 0, g);
		// the second line, below the first one that runs past the clip
		int[] second = new int[10 * row];
		// Reads 10 pixels by one row height starting at y = row, the second line only.
		image.getRGB(second, 0, 10, 0, row, 10, row);
		boolean drawn = false;
		for (int i = 0; i < second.length; i++)
			drawn |= (second[i] & 0xFFFFFF) != 0xFFFFFF;
		assertTrue(drawn);
	}
}
