/*
 * Checks that fields with a storage key keep their value across instances: each test builds a
 * field, changes and stores its value, then builds an identical field with the same key and
 * asserts that the new one shows the value and reports it in its title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text and choice fields that store their value restore it when built again.
 */
public class StoredFieldsTest {

	@BeforeClass
	public static void host() {
		MidpHost.start();
		new M2Active();
	}

	/**
	 * Every call uses the key storedname, so a second field reads what the first stored.
	 */
	private static FormTextField text(String initial) {
		return new FormTextField("Name", initial, 20, 0, "storedname", false, true, -1, false, -1,
				null, false, true, false, null, null);
	}

	private static FormChoiceField choice(boolean store, boolean checked) {
		return new FormChoiceField("Pick", 2, new String[] { "A", "B", "C" }, "storedpick", false, store,
				checked, false, false, false, null);
	}

	@Test
	public void textFieldRestoresItsStoredValue() {
		// setValue alone stores the text; the choice field needs storeSelection.
		text("").setValue("Ann");
		FormTextField again = text("");
		assertEquals("Ann", again.getText());
		assertEquals("storedname=Ann", again.getTitle());
	}

	@Test
	public void choiceFieldRestoresItsCheckedStates() {
		FormChoiceField f = choice(true, false);
		f.setItemSelected(1, true);
		f.storeSelection();

		FormChoiceField again = choice(true, false);
		// Row 0 stays unchecked although row 1 was selected.
		assertFalse(again.isSelected(0));
		assertTrue(again.isSelected(1));
		assertEquals("storedpick_0=B", again.getTitle());
	}
}
