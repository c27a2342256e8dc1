import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The widget base on a 240x320 screen: an ItemForm with a text item and an exclusive choice group,
 * its soft-key commands and menu, and an AlertScreen that returns to the form.
 */
public class UiBaseTest {

	/** The MIDlet that owns the Display. */
	public static class Host extends MIDlet {
		/**
		 * The lifecycle methods do nothing; the MIDlet is only needed to get a Display.
		 */
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	/** Records the commands it gets. */
	static class Recorder implements CommandListener {
		final Vector commands = new Vector();
		Displayable from;

		public void commandAction(Command c, Displayable d) {
			commands.addElement(c);
			from = d;
		}
	}

	private static Display display;

	@BeforeClass
	public static void host() {
		MidpHost.start();
		display = Display.getDisplay(new Host());
		StyleRegistry.display = display;
	}

	private static ItemForm form;
	private static TextItem text;
	private static ChoiceGroupItem choice;

	/**
	 * Each test builds its forms again, since the static fields are shared by all tests.
	 */
	private static void newForm() {
		form = new ItemForm("Colours", StyleRegistry.formStyle);
		text = new TextItem("Name", "Alice", StyleRegistry.defaultStyle);
		choice = new ChoiceGroupItem("Colour", Choice.EXCLUSIVE, new String[] { "Red", "Green", "Blue" }, null,
				StyleRegistry.defaultStyle, false);
		form.addItem(text);
		form.addItem(choice);
		// Sized and painted before any test reads positions, so the items are laid out at 240x320.
		form.sizeChanged(240, 320);
		paint(form);
	}

	private static final Command save = new Command("Save", Command.SCREEN, 1);

	/** A new form with the Save command, whose commands go to the recorder returned. */
	private static Recorder formWithSave() {
		newForm();
		Recorder recorder = new Recorder();
		form.setCommandListener(recorder);
		form.addCommand(save);
		return recorder;
	}

	private static Image paint(ContentForm screen) {
		Image image = Image.createImage(240, 320);
		screen.paint(image.getGraphics());
		return image;
	}

	/**
	 * Sends the pressed and released key code of a game action, as a key press on the device
	 * would.
	 */
	private static void press(ContentForm screen, int gameAction) {
		screen.keyPressed(screen.getKeyCode(gameAction));
		screen.keyReleased(screen.getKeyCode(gameAction));
	}

	@Test
	public void downMovesFocusAndFireSelects() {
		newForm();
		// laid out one below the other within the 240 pixel width
		assertTrue(text.itemHeight > 0 && text.itemWidth <= 240);
		assertTrue(choice.y >= text.y + text.itemHeight);
		assertTrue(choice.itemWidth <= 240);
		// the text item takes no focus: the choice group's first row has it
		assertSame(choice, form.getCurrent());
		// No focus on the text item, so the choice group starts on row 0.
		assertEquals(0, choice.focusIndex);

		press(form, Canvas.DOWN);
		assertEquals(1, choice.focusIndex);
		press(form, Canvas.FIRE);
		assertEquals(1, choice.getSelectedIndex());
		assertTrue(choice.isSelected(1));

		press(form, Canvas.DOWN);
		press(form, Canvas.FIRE);
		assertEquals(2, choice.getSelectedIndex());
		assertFalse(choice.isSelected(1));

		// DOWN on the last row keeps the focus there
		press(form, Canvas.DOWN);
		assertEquals(2, choice.focusIndex);
	}

	@Test
	public void focusBelowTheScreenScrollsIntoView() {
		form = new ItemForm("Long", StyleRegistry.formStyle);
		String[] rows = new String[30];
		for (int i = 0; i < rows.length; i++)
			rows[i] = "Row " + i;
		choice = new ChoiceGroupItem(null, Choice.EXCLUSIVE, rows, null, StyleRegistry.defaultStyle, false);
		form.addItem(choice);
		form.sizeChanged(240, 320);
		paint(form);
		// 29 DOWNs from row 0 reach the last row, 29.
		for (int i = 0; i < 29; i++)
			press(form, Canvas.DOWN);
		paint(form);
		assertEquals(29, choice.focusIndex);
		Item row = choice.getItem(29);
		// The row's top on screen: the scroll offset, negative once scrolled, plus the y of the
		// choice, its inner offset and the row.
		int top = form.items.getScrollOffset() + choice.y + choice.offsetY + row.y;
		assertTrue(form.items.getScrollOffset() < 0);
		// The whole row lies within the visible content height.
		assertTrue(top >= 0 && top + row.itemHeight <= form.contentHeight);
		// and back up to the first row
		for (int i = 0; i < 29; i++)
			press(form, Canvas.UP);
		assertEquals(0, form.items.getScrollOffset());
	}

	@Test
	public void fieldInAContainerFilledBeforeTheFormIsFocusedOnlyWhenReached() {
		form = new ItemForm("Note", StyleRegistry.formStyle);
		choice = new ChoiceGroupItem(null, Choice.EXCLUSIVE, new String[] { "Red", "Green" }, null,
				StyleRegistry.defaultStyle, false);
		FormItem box = new FormItem(true);
		ChoiceGroupItem note = new ChoiceGroupItem(null, Choice.EXCLUSIVE, new String[] { "Note" }, null,
				StyleRegistry.defaultStyle, false);
		box.add(note);
		form.addItem(choice);
		form.addItem(box);
		form.sizeChanged(240, 320);
		paint(form);
		// The note sits below the first choice group, which has the focus, so the note must not be
		// focused yet.
		assertFalse(note.focused);
		press(form, Canvas.DOWN);
		// Two DOWNs: the first moves to Green in the first group, the second leaves it for the
		// note.
		press(form, Canvas.DOWN);
		assertTrue(note.focused);
	}

	@Test
	public void commandsReachTheListener() {
		Recorder recorder = formWithSave();
		Command back = new Command("Back", Command.BACK, 1);
		form.addCommand(back);
		// With one command on each side the soft keys run them directly: Save on the left, Back on
		// the right.
		form.keyPressed(ContentForm.LEFT_SOFT_KEY);
		form.keyPressed(ContentForm.RIGHT_SOFT_KEY);
		assertEquals(2, recorder.commands.size());
		assertSame(save, recorder.commands.elementAt(0));
		assertSame(back, recorder.commands.elementAt(1));
		assertSame(form, recorder.from);

		// two commands on the left: the soft key opens the menu, DOWN and select pick the second
		Command send = new Command("Send", Command.SCREEN, 2);
		form.addCommand(send);
		// Two SCREEN commands on the left: the soft key now opens a menu instead of running one.
		form.keyPressed(ContentForm.LEFT_SOFT_KEY);
		paint(form);
		press(form, Canvas.DOWN);
		// The soft key again selects the menu entry DOWN moved to.
		form.keyPressed(ContentForm.LEFT_SOFT_KEY);
		assertSame(send, recorder.commands.lastElement());
		// the menu closed: DOWN reaches the form again
		press(form, Canvas.DOWN);
		// Focus went from row 0 to row 1, which only happens if the menu no longer takes the keys.
		assertEquals(1, choice.focusIndex);
	}

	@Test
	public void subCommandOpensToTheRightOfItsParent() {
		Recorder recorder = formWithSave();
		Command share = new Command("Share", Command.SCREEN, 2);
		Command mail = new Command("Mail", Command.SCREEN, 1);
		form.addCommand(share);
		// Mail becomes a sub-command of Share, as the second FIRE running it shows.
		form.setCommands(mail, share);
		form.keyPressed(ContentForm.LEFT_SOFT_KEY);
		// In the menu Save comes first, so DOWN moves to Share.
		press(form, Canvas.DOWN);
		// FIRE on an entry with children opens them instead of running it
		press(form, Canvas.FIRE);
		assertEquals(0, recorder.commands.size());
		paint(form);
		press(form, Canvas.FIRE);
		assertEquals(1, recorder.commands.size());
		assertSame(mail, recorder.commands.elementAt(0));
	}

	@Test
	public void alertShowsItsTextAndReturnsOnOk() throws Exception {
		newForm();
		display.setCurrent(form);
		// setCurrent takes effect later, so wait until the display shows the form.
		waitUntilCurrent(form);
		AlertScreen alert = new AlertScreen("Note", "Saved", null, AlertType.INFO, StyleRegistry.alertStyle);
		display.setCurrent(alert);
		waitUntilCurrent(alert);
		// Sized by the test so the alert is laid out at 240x320 before painting.
		alert.sizeChanged(240, 320);
		Image image = paint(alert);

		IconItem message = (IconItem) alert.items.getItem(0);
		assertEquals("Saved", message.getText());
		assertTrue(message.itemHeight > 0);
		// The message's rows are offset by contentY, the top of the alert's content area.
		assertTrue(hasInk(image, alert.contentY + message.y, message.itemHeight));

		// The left soft key closes the alert, and the display returns to the form that was current
		// before.
		alert.keyPressed(ContentForm.LEFT_SOFT_KEY);
		waitUntilCurrent(form);
		assertSame(form, display.getCurrent());
	}

	/** True when a row between y and y+h has a dark pixel. */
	private static boolean hasInk(Image image, int y, int h) {
		int[] row = new int[240];
		for (int r = y; r < y + h && r < 320; r++) {
			image.getRGB(row, 0, 240, 0, r, 240, 1);
			for (int i = 0; i < 240; i++)
				if ((row[i] & 0xffffff) < 0x404040)
					return true;
		}
		return false;
	}

	private static void waitUntilCurrent(Displayable d) throws InterruptedException {
		// Up to 100 tries of 20 ms, about two seconds, before the assertion fails.
		for (int i = 0; i < 100 && display.getCurrent() != d; i++)
			Thread.sleep(20);
		assertSame(d, display.getCurrent());
	}
}
