import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The type-ahead popup: typed letters jump to the first label with that prefix.
 */
public class TypeaheadListTest {

	@BeforeClass
	public static void host() {
		MidpHost.start();
		new M2Active();
	}

	@Test
	public void typingJumpsToTheFirstLabelWithThePrefix() {
		Vector labels = new Vector();
		Vector values = new Vector();
		// sorted, as the pages send them
		String[] names = { "Alpha", "Beta", "Bravo", "Brest", "Zeta" };
		for (int i = 0; i < names.length; i++) {
			labels.addElement(names[i]);
			values.addElement("v=" + i);
		}
		TypeaheadList t = new TypeaheadList("City", "city", "", labels, new Hashtable(), values, 0, 0, 0,
				null, 0, StyleRegistry.editablePopupStyle);

		// FIRE on a soft key opens the list
		t.handleKeyEvent(-5, Canvas.FIRE);
		// "b" then "r" jumps past "Beta" to "Bravo", the first label starting "br", though the
		// labels start with a capital.
		t.typeCharacter('b');
		t.typeCharacter('r');
		t.handleKeyEvent(-5, Canvas.FIRE);
		assertEquals("Bravo", t.getText());
		// The title holds the typed name and the chosen label, then the value of the chosen row
		// ("v=2" for index 2).
		assertEquals("city=Bravo&v=2", t.getTitle());
	}
}
