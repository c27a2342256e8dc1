import javax.microedition.lcdui.Command;

/**
 * Stands for a <separator> in a scene's command list: a menu separator sorted among the
 * commands by its priority; ContentForm.addSeparator draws it.
 */
public class SeparatorCommand extends Command {

	public SeparatorCommand(int prio) {
		// The label is empty; only the priority places the separator among the commands.
		super("", Command.SCREEN, prio);
	}

	public int priority() {
		return getPriority();
	}
}
