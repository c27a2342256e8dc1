import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loads a mixscene document through SceneLoader.parseScene, as the MIDlet does, and checks the
 * scene it builds.
 */
public class MixSceneLoadTest {
	/**
	 * The items come in idx order 2, 1, 3, and the commands in prio order 1, 0 with the separator
	 * last; the first test checks the order each list ends up in.
	 */
	private static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<mixscene><title>Hi</title><formpostname>d</formpostname>"
			+ "<data><item><name>sid</name><value>7</value></item></data>"
			+ "<mixitems>"
			+ "<textitem><idx>2</idx><line><text color=\"000000\" align=\"1\">Go</text></line>"
			+ "<command><url>/go.xml</url><text>Go</text></command></textitem>"
			+ "<textfielditem><idx>1</idx><name>user</name><label>Name</label><mandatory/></textfielditem>"
			+ "<choiceitem><idx>3</idx><name>c</name><type>exclusive</type>"
			+ "<values><value>A</value><value>B</value></values></choiceitem>"
			+ "</mixitems>"
			+ "<commands><command><text>Send</text><url>/send.jsp</url><prio>1</prio><formpost/></command>"
			+ "<command><text>Back</text><url>cmd://BACK</url><prio>0</prio></command>"
			+ "<separator><prio>2</prio></separator></commands>"
			+ "<keymap><key5>/help.xml</key5><key1><command><text>K</text><url>/k.xml</url></command></key1></keymap>"
			+ "</mixscene>";

	@BeforeClass
	public static void host() {
		// MixForm keeps field values in the MIDlet's attributes
		MidpHost.app();
	}

	/** A mixscene document without its XML declaration, parsed as SceneLoader does. */
	private static MixScene parse(String mixscene) throws Exception {
		// parseScene is given a full document, so the declaration is put in front of the fragment.
		return (MixScene) new SceneLoader().parseScene("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + mixscene);
	}

	private static MixScene load() throws Exception {
		Scene scene = new SceneLoader().parseScene(DOC);
		assertTrue(scene instanceof MixScene);
		return (MixScene) scene;
	}

	@Test
	public void parseSceneBuildsItemsCommandsAndKeys() throws Exception {
		MixScene scene = load();

		// Items keep the order of the document: the entry at 0 is the one with idx 2.
		assertEquals(3, scene.items.size());
		// a compact <command> inside an item keeps its first child, the url
		ItemEntry text = (ItemEntry) scene.items.elementAt(0);
		assertEquals(2, text.idx);
		// For a command given as url and then text, getText returns the url.
		assertEquals("/go.xml", ((ContentCommand) text.action).getText());
		assertTrue(((ItemEntry) scene.items.elementAt(1)).item instanceof FormTextField);

		// prio 1 first, prio 0 (BACK) appended, the separator by its prio
		assertEquals(3, scene.commandList.size());
		assertEquals("/send.jsp", ((ContentCommand) scene.commandList.elementAt(0)).getText());
		assertEquals("cmd://BACK", ((ContentCommand) scene.commandList.elementAt(1)).getText());
		// The separator is kept in the list at prio 2, after the two commands.
		assertEquals(2, ((SeparatorCommand) scene.commandList.elementAt(2)).priority());

		assertEquals("/help.xml", scene.keyMap.get("key5"));
		assertEquals("/k.xml", ((ContentCommand) scene.keyMap.get("key1")).getText());
	}

	@Test
	public void builtSceneIsReadyAndGuardsItsFormData() throws Exception {
		MixScene scene = load();
		// onParsed builds the screen; with no remote images the scene is ready right after it.
		scene.onParsed(null);

		assertTrue(scene.isPending());
		assertTrue(scene.getScreen() instanceof MixForm);
		// the empty mandatory field is reported even though <data> pairs exist
		assertNull(scene.getFormData());
	}

	@Test
	public void fieldsInsideAContainerArePosted() throws Exception {
		MixScene scene = parse("<mixscene><formpostname>d</formpostname><mixitems><container><idx>1</idx><mixitems>"
				+ "<textfielditem><idx>1</idx><name>note</name><text>hi</text></textfielditem>"
				+ "</mixitems></container></mixitems></mixscene>");
		scene.onParsed(null);

		// getFormData joins name=value without the formpostname prefix, even for a field nested in
		// a container.
		assertEquals("note=hi", scene.getFormData());
		Hashtable posted = new Hashtable();
		// collectFormData returns null here and puts each value under formpostname-name: "d" and
		// "note" give "d-note".
		assertNull(scene.collectFormData(posted));
		assertEquals("hi", posted.get("d-note"));
	}

	@Test
	public void aFileItemHasOneSelectCommand() throws Exception {
		MixScene scene = parse("<mixscene><mixitems><fileitem><idx>1</idx><source>t</source><type>1</type></fileitem>"
				+ "</mixitems></mixscene>");
		scene.onParsed(null);
		Item file = ((ItemEntry) scene.items.elementAt(0)).item;
		// The file item carries exactly one command, which is also its item command.
		assertEquals(1, file.commands.size());
		assertEquals("Select", file.itemCommand.getLabel());
	}

	@Test
	public void imageAndThumbItemsLayOutWithThePlainStyles() throws Exception {
		MixScene scene = parse("<mixscene><mixitems><imageitem><idx>1</idx><img>/error.png</img></imageitem>"
				+ "<thumbitem><idx>2</idx><block><line><text>T</text></line></block></thumbitem>"
				+ "<textitem><idx>3</idx><line><text>No icon</text></line><icon>/missing.png</icon></textitem>"
				+ "</mixitems></mixscene>");
		// an icon missing from the resources leaves its text item without one
		assertEquals(3, scene.items.size());
		Item image = ((ItemEntry) scene.items.elementAt(0)).item;
		Item thumb = ((ItemEntry) scene.items.elementAt(1)).item;

		// the image's own size, not 0x0
		image.layoutHeight(240, 240);
		// layoutHeight sets height from the image, so an item with no explicit size is not laid
		// out as 0x0.
		assertEquals(((ImageLabel) image).getImage().getHeight(), image.height);
		// a style without a font: the default font measures the text
		assertTrue(thumb.layoutHeight(240, 240) > 0);
	}

	/**
	 * The timeout fails the test if a decode failure leaves the scene waiting for its image.
	 */
	@Test(timeout = 10000)
	public void anImageThatCannotBeDecodedShowsAsFailedAndThePageIsReady() throws Exception {
		// the page cache holds bytes under the image's URL that are no image
		ChecksumCache.getInstance().store("/broken.png", "t1", "no image".getBytes(), null);
		MixScene scene = parse("<mixscene><mixitems><imageitem><idx>1</idx><img>/broken.png</img></imageitem></mixitems></mixscene>");
		scene.onParsed(null);
		assertTrue(scene.isPending());
		Item image = ((ItemEntry) scene.items.elementAt(0)).item;
		// A failed image is shown as a 20-pixel-wide image in place of the photo.
		assertEquals(20, ((ImageLabel) image).getImage().getWidth());
		// Removed so later tests that load /broken.png do not get these bytes from the cache.
		ChecksumCache.getInstance().remove("/broken.png");
	}

	@Test
	public void aThumbThatCannotBeDecodedShowsItsTextAlone() throws Exception {
		// the same for a thumbnail, asked for at 40% of the width
		String url = "/broken.png?scale=40&scale_to=width";
		ChecksumCache.getInstance().store(url, "t1", "no image".getBytes(), null);
		MixScene scene = parse("<mixscene><mixitems><thumbitem><idx>1</idx><thumb>/broken.png</thumb>"
				+ "<block><line><text>T</text></line></block></thumbitem></mixitems></mixscene>");
		ChecksumCache.getInstance().remove(url);
		Item thumb = ((ItemEntry) scene.items.elementAt(0)).item;
		assertTrue(thumb.layoutHeight(240, 240) > 0);
		// Painting with no decoded image must not throw.
		thumb.paint(0, 0, 0, 240, Image.createImage(240, 100).getGraphics());
	}
}
