import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The smiley menu of the editable rich text field.
 */
public class SmileyPickerTest {

	@BeforeClass
	public static void host() {
		MidpHost.start();
		new M2Active();
	}

	@Test
	public void smileyChosenFromTheMenuIsInsertedAsItsCode() {
		SmileyPicker p = new SmileyPicker("Msg", "msg", new Vector(), true, null, false, false, false, 0, -1, null);
		Canvas canvas = new Canvas() {
			protected void paint(Graphics g) {
			}
		};
		// keyPressed takes key codes, so they are read from a Canvas; Canvas is abstract, hence
		// the empty subclass.
		int fire = canvas.getKeyCode(Canvas.FIRE);
		int down = canvas.getKeyCode(Canvas.DOWN);

		p.commandAction(p.smileysCommand, null);
		p.setSize(240, 320);
		// group list: second group, open it, insert its first smiley
		p.keyPressed(canvas, down);
		p.keyPressed(canvas, fire);
		p.keyPressed(canvas, fire);
		assertEquals(":-(", p.getText());
		// The title is the name=value pair URL-encoded: ":-(" gives "%3A-%28".
		assertEquals("msg=%3A-%28", p.getTitle());
	}

	@Test
	public void typingGoesWhereTheCaretWasMovedAndABreakAtTheStartGoesInFront() {
		Vector content = new Vector();
		content.addElement(new WrappedTextItem(new Hashtable(), "abc", null));
		// a multi-line field with initial content: the caret starts at its end
		SmileyPicker p = new SmileyPicker("Msg", "msg", content, false, null, false, true, false, 0, -1, null);
		p.computeHeight(200);
		// The caret starts after "c"; one step back puts "x" between "b" and "c".
		p.textFlow.moveCursor(-1);
		p.computeHeight(200);
		p.typeCharacter('x');
		assertEquals("abxc", p.getText());

		// The caret is at 3, after "x"; four steps back stops at the start, so the break goes in
		// front.
		p.textFlow.moveCursor(-4);
		p.insertNewline();
		assertEquals("\nabxc", p.getText());
		// A flow with no items also takes a break.
		RichTextFlow empty = new RichTextFlow(new Vector());
		empty.insertNewline();
		assertEquals("\n", empty.toString());
	}

	@Test
	public void aPasswordFieldWithAnEmptyLineIsLaidOutWhileALetterIsPending() {
		SmileyPicker p = new SmileyPicker("Pin", "pin", new Vector(), false, null, false, true, true, 0, -1, null);
		// a break (FIRE) leaves an empty text before it, masked as the letter after it
		p.insertNewline();
		p.typeNewCharacter('g');
		p.computeHeight(200);
		assertEquals("\ng", p.getText());
	}
}
