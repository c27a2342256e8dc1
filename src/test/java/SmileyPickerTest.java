import static org.junit.Assert.assertEquals;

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
		int fire = canvas.getKeyCode(Canvas.FIRE);
		int down = canvas.getKeyCode(Canvas.DOWN);

		p.commandAction(p.smileysCommand, null);
		p.setSize(240, 320);
		// group list: second group, open it, insert its first smiley
		p.keyPressed(canvas, down);
		p.keyPressed(canvas, fire);
		p.keyPressed(canvas, fire);
		assertEquals(":-(", p.getText());
		assertEquals("msg=%3A-%28", p.getTitle());
	}
}
