/*
 * Logging stubs that do nothing: every tag reports as disabled, and messages and drawing are
 * ignored.
 */
import javax.microedition.lcdui.Graphics;

public class Logger {

	public static boolean isLogEnabled(String tag) {
		return false;
	}

	public static void logMessage(String message) {
	}

	public static void drawLog(String label, Graphics g, int x, int y) {
	}

}
