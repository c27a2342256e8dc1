/*
 * Declares a callback that receives a fired command with its item.
 */
import javax.microedition.lcdui.Command;

public interface CommandHandler {
	public void handleCommand(Command cmd, Item item);
}
