import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mixscene flags that change how the form takes keys: <specialkeypress/> and an item's <popup/>.
 */
public class MixFormKeysTest {
	/**
	 * %POPUP% marks where the first item's flag goes; that item also carries the command More.
	 */
	private static final String ITEMS = "<mixitems>"
			+ "<textitem><idx>1</idx><line><text>A</text></line><url>/a.xml</url>%POPUP%"
			+ "<commands><command>\n <text>More</text><url>/more.xml</url></command></commands></textitem>"
			+ "<textitem><idx>2</idx><line><text>B</text></line><url>/b.xml</url></textitem>"
			+ "</mixitems>";

	@BeforeClass
	public static void host() {
		MidpHost.app();
	}

	private static MixScene scene(String flags, String popup) throws Exception {
		MixScene scene = (MixScene) new SceneLoader().parseScene("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mixscene>"
				+ flags + ITEMS.replaceAll("%POPUP%", popup) + "</mixscene>");
		scene.onParsed(null);
		// laid out as when shown: the first item takes the focus
		((MixForm) scene.getScreen()).layout(0, 0, 240, 320);
		return scene;
	}

	private static MixForm form(String flags, String popup) throws Exception {
		return (MixForm) scene(flags, popup).getScreen();
	}

	@Test
	public void specialKeyPressKeepsDigitsFromMovingTheFocus() throws Exception {
		MixForm plain = form("", "");
		// pressed takes a key code and its game action; on a plain form, digit 8 with action DOWN
		// moves the focus to item 1.
		plain.pressed(Canvas.KEY_NUM8, Canvas.DOWN);
		assertEquals(1, ScreenHelper.getSelectedIndex(plain));

		MixForm special = form("<specialkeypress/>", "");
		special.pressed(Canvas.KEY_NUM8, Canvas.DOWN);
		// With specialkeypress the digit key leaves the focus on item 0.
		assertEquals(0, ScreenHelper.getSelectedIndex(special));
		// the navigation key itself still moves it
		special.pressed(-2, Canvas.DOWN);
		assertEquals(1, ScreenHelper.getSelectedIndex(special));
	}

	@Test
	public void firePopupItemOffersItsCommandsInsteadOfRunningTheDefault() throws Exception {
		MixForm form = form("", "<popup/>");
		Item item = form.getItem(0);
		// An array so that the anonymous handler can record the command it was given.
		final Command[] run = new Command[1];
		item.setCommandHandler(new CommandHandler() {
			public void handleCommand(Command c, Item i) {
				run[0] = c;
			}
		});

		form.pressed(-5, Canvas.FIRE);
		// FIRE on a popup item opens its menu and runs no command.
		assertNull(run[0]);
		// the menu is open (laid out when painted): the left soft key runs its first entry, an
		// item command
		form.paint(Image.createImage(240, 320).getGraphics());
		form.keyPressed(ContentForm.LEFT_SOFT_KEY);
		assertEquals(true, item.commands.contains(run[0]));
	}

	@Test
	public void aCommandChosenTwiceInARowRunsTwiceAndOneKeyRunsItOnce() throws Exception {
		// the form's Back command is on the right soft key; key 0 is mapped to that soft key
		MixScene scene = scene("<keymap><key0>rsk</key0></keymap>", "");
		MixForm form = (MixForm) scene.getScreen();
		final int[] runs = { 0 };
		// The scene is set as the listener, so the command reaches its own listener through the
		// scene.
		form.addCommand(new ListenerCommand("Back", Command.BACK, 0, new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				runs[0]++;
			}
		}));
		form.setCommandListener(scene);

		// chosen, then chosen again (as Send after the mandatory message): it runs both times
		press(form, ContentForm.RIGHT_SOFT_KEY);
		// The same command chosen again right away is not dropped.
		press(form, ContentForm.RIGHT_SOFT_KEY);
		assertEquals(2, runs[0]);
		// a keymap key, press and release, runs it once
		press(form, Canvas.KEY_NUM0);
		assertEquals(3, runs[0]);
	}

	/** A mixscene with a popup choice (S, M) after the given items, laid out. */
	private static MixForm popupPage(String before) throws Exception {
		// The choice comes after the given items with idx 2, so with no items before it, it is the
		// first item on the page.
		MixForm form = (MixForm) MidpHost.ready("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mixscene><mixitems>" + before
				+ "<choiceitem><idx>2</idx><name>size</name><type>popup</type>"
				+ "<values><value>S</value><value>M</value></values></choiceitem></mixitems></mixscene>").getScreen();
		form.layout(0, 0, 240, 320);
		return form;
	}

	@Test
	public void openPopupChoiceFramesItsFocusedRow() throws Exception {
		MixForm form = popupPage("<textitem><idx>1</idx><line><text>A</text></line><url>/a.xml</url></textitem>");
		// DOWN moves the focus to the popup, FIRE opens it, and DOWN moves within it to row 1 (M).
		form.pressed(-2, Canvas.DOWN);
		form.pressed(-5, Canvas.FIRE);
		form.pressed(-2, Canvas.DOWN);
		Image screen = Image.createImage(240, 320);
		form.paint(screen.getGraphics());
		ChoiceGroupItem popup = (ChoiceGroupItem) ((ContentForm) form).items.focusedItem;
		assertEquals(1, popup.focusIndex);
		int[] row = new int[240];
		// Counts pixels of exactly 0x3060c0 anywhere on the screen; a single one is enough.
		int framed = 0;
		for (int y = 0; y < 320; y++) {
			screen.getRGB(row, 0, 240, 0, y, 240, 1);
			for (int x = 0; x < 240; x++)
				if ((row[x] & 0xffffff) == 0x3060c0)
					framed++;
		}
		assertTrue(framed > 0);
	}

	@Test
	public void popupChoiceFirstOnThePageIsFocusedAndPicksARow() throws Exception {
		MixForm form = popupPage("");
		// As the only item, the popup already has the focus, with no key pressed.
		ChoiceGroupItem popup = (ChoiceGroupItem) ((ContentForm) form).items.focusedItem;
		form.pressed(-5, Canvas.FIRE);
		form.pressed(-2, Canvas.DOWN);
		form.pressed(-5, Canvas.FIRE);
		// FIRE opens the popup, DOWN moves to M, and FIRE picks it.
		assertEquals(1, popup.getSelectedIndex());
	}

	/**
	 * A full press and release, as a real key gives.
	 */
	private static void press(ContentForm form, int key) {
		form.keyPressed(key);
		form.keyReleased(key);
	}
}
