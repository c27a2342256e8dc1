/*
 * A Command that also holds a CommandListener, set in the constructor and returned as is by
 * getListener.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public class ListenerCommand extends Command
{

	private CommandListener listener;
	
	public ListenerCommand(String label, int commandType, int priority, CommandListener listener)
	{
		super(label, commandType, priority);
		this.listener = listener;
		
	}

	public CommandListener getListener()
	{
		return listener;
	}

}
