/*
 * Writes entries through one PrefStore and reads them back through a second store opened under the
 * same name: a value holding "|", and a null entry that comes back as an empty string.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class PrefStoreTest {
	@BeforeClass
	public static void host() {
		MidpHost.start();
	}

	@Test
	public void savedValuesAreReadBackByAnotherStore() throws Exception {
		PrefStore prefs = new PrefStore("prefstore-test");
		prefs.putAndSave("name", "a|b");
		prefs.putEntry("empty", null);
		prefs.saveRecords();

		PrefStore again = new PrefStore("prefstore-test");
		assertEquals("a|b", again.readEntry("name"));
		assertEquals("", again.getEntry("empty"));
	}
}
