import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/**
 * A listscene document loaded through SceneLoader becomes a Form scene showing a ListForm.
 */
public class ListSceneTest {
	/**
	 * The third row has no key and is not made into an item.
	 */
	private static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<listscene><type>multiple</type><keyprefix>fav</keyprefix><required>1</required>"
			+ "<warning>Pick one</warning>"
			+ "<listitem><line><text>Red</text></line><key>1</key><editurl>/edit1.xml</editurl></listitem>"
			+ "<listitem><line><text>Blue</text></line><key>2</key><removeurl>/rm2.xml</removeurl><default/></listitem>"
			+ "<listitem><line><text>no key</text></line></listitem>"
			+ "</listscene>";

	@Test
	public void rowsAreSelectedAndPostedUnderTheKeyPrefix() throws Exception {
		Scene scene = MidpHost.ready(DOC);
		assertTrue(scene instanceof Form);
		ListForm list = (ListForm) scene.getScreen();
		assertEquals(2, ((Form) scene).items.size());

		// the default row is selected: enough for the required count
		Hashtable posted = new Hashtable();
		// A null return means the data is complete; each keyed row is posted as keyprefix-key with
		// "1" for selected and "0" for not.
		assertNull(scene.collectFormData(posted));
		assertEquals("0", posted.get("fav-1"));
		assertEquals("1", posted.get("fav-2"));

		// none selected: the warning instead of the data
		((ListItem) ((Form) scene).items.elementAt(1)).setSelected(false);
		// With the default row deselected, 0 rows are selected, fewer than the required 1, so the
		// warning text is returned and nothing is posted.
		assertEquals("Pick one", scene.collectFormData(new Hashtable()));
	}
}
