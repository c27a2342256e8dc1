import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Multitap typing in the form's text field (TextInput with MultitapInputManager).
 */
public class MultitapTest {

	@BeforeClass
	public static void host() {
		MidpHost.start();
		new M2Active();
	}

	private static FormTextField field() {
		FormTextField f = new FormTextField("Name", "", 20, 0, "user", false, true, -1, false, -1,
				null, false, false, false, null, null);
		// focus starts the multitap input
		f.traverse(null, 0);
		return f;
	}

	@Test
	public void keyTwiceThenPauseTypesBAndHashChangesModeAndClearDeletes() throws Exception {
		FormTextField f = field();
		f.handleKeyEvent('2', 0);
		f.handleKeyEvent('2', 0);
		assertEquals("b", f.getText());
		// The pause is longer than the multitap delay, so the "b" is committed and the next key
		// starts a new letter.
		Thread.sleep(1700);

		// '#' goes from abc to Abc: the next char is upper case
		f.handleKeyEvent('#', 0);
		f.handleKeyEvent('2', 0);
		assertEquals("bA", f.getText());

		// -8 deletes the last character.
		f.handleKeyEvent(-8, 0);
		assertEquals("b", f.getText());
		// The title shows the field's name and its text as name=value.
		assertEquals("user=b", f.getTitle());
		f.close();
	}

	@Test
	public void numberModeTypesTheDigitAndKeepsTheKey() {
		FormTextField f = field();
		InputModes.setMode(f, 3);
		// The key is taken (true) and typed as its digit, with no multitap cycling.
		assertTrue(f.handleKeyEvent('2', 0));
		assertEquals("2", f.getText());
		f.close();
	}

	@Test
	public void aPauseCommitsTheLetterAgainAfterTheFormWasHiddenAndShown() throws Exception {
		FormTextField f = field();
		// the form was hidden (another screen over it) and the field is focused again
		f.close();
		f.traverse(null, 0);
		f.handleKeyEvent('3', 0);
		f.handleKeyEvent('3', 0);
		Thread.sleep(1700);
		f.handleKeyEvent('3', 0);
		// Two presses of 3 give "e", the pause commits it, and one more press gives "d".
		assertEquals("ed", f.getText());
		f.close();
	}

	@Test
	public void aPauseCommitsTheLetterAfterAnAlertWasShownOverTheForm() throws Exception {
		FormTextField f = field();
		ItemForm form = new ItemForm("Form", null);
		form.addItem(f);
		// an alert hides the form and shows it again; the field keeps the focus
		form.hideNotify();
		form.showNotify();
		// Two presses of 4 give "h"; after the pause, three presses give "i".
		type(form, '4', 2);
		Thread.sleep(1700);
		type(form, '4', 3);
		assertEquals("hi", f.getText());
		f.close();
	}

	/**
	 * Each key is pressed and then released, as a device sends them.
	 */
	private static void type(ContentForm form, int key, int times) {
		for (int i = 0; i < times; i++) {
			form.keyPressed(key);
			form.keyReleased(key);
		}
	}
}
