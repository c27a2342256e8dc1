/*
 * A form that shows a message with an icon, closes on a command or after a timeout, and then hands
 * the display back to another screen. The constructor adds the shared close command through
 * addCommand, which swaps it out as soon as a real command is added; removeCommand puts it back
 * when the count drops to zero. showNotify records when the alert was shown and remembers the
 * screen that was current before it. flushIfPending runs on each animation tick and, once the
 * timeout has passed, fires the close command at the user listener if one is set, or at
 * commandAction otherwise. commandAction switches to nextDisplayable and clears it, so the saved
 * screen is used only once.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class AlertScreen extends ContentForm implements CommandListener {

    /**
     * The command used while the alert has no other command, and the one fired when the timeout
     * expires.
     */
    public static final Command closeCommand = StyleRegistry.closeCommand;
    /** Time in milliseconds before the alert closes itself; -2 disables the timeout. */
    private int timeout = -2;
    /** When the alert was shown */
    private long shownAt;
    /** The type of the alert. */
    private AlertType alertType;
    /**
     * Created only when text or an image is given; flushIfPending skips it when it is null.
     */
    private IconItem messageItem;
    private ProgressGauge indicator;
    /** The Displayable to be shown after this alert has been finished. */
    public Displayable nextDisplayable;
    /**
     * When set, this listener also receives the timeout's close command, so it has to handle
     * closeCommand itself.
     */
    public CommandListener userListener;
    /**
     * The constructor's close command goes through addCommand, so the count is already 1 before
     * any other command is added.
     */
    private int commandCount;

    public AlertScreen(String title, String text, Image image, AlertType type, Style style) {
        super(title, style, true);
        this.alertType = type;
        if ((text != null) || (image != null)) {
            buildMessage(text, image, null);
        }
        addCommand(closeCommand);
        super.setCommandListener(this);
    }

    public void addCommand(Command command) {
        super.removeCommand(closeCommand);
        super.addCommand(command);
        this.commandCount++;
        // Example: the count is 1 after construction, and one more command makes it 2, which
        // removes the close command and cancels any timeout, so the alert then waits for the user.
        if (this.commandCount > 1) {
            this.timeout = -2;
        }
    }

    public void removeCommand(Command command) {
        super.removeCommand(command);
        this.commandCount--;
        // The close command is restored only when the count reaches exactly zero.
        if (this.commandCount == 0) {
            super.addCommand(closeCommand);
        }
    }

    public void setCommandListener(CommandListener userListener) {
        // Null makes this class the listener again, so commandAction handles closing; otherwise
        // the user listener gets every command and commandAction is no longer called by the
        // screen.
        if (userListener == null) {
            super.setCommandListener(this);
            this.userListener = null;
        } else {
            super.setCommandListener(userListener);
            this.userListener = userListener;
        }
    }

    private void buildMessage(String text, Image image, Style style) {
        if (style == null)
            this.messageItem = new IconItem(text, image, StyleRegistry.defaultStyle);
        else
            this.messageItem = new IconItem(text, image, style);
        this.messageItem.mode = 0;
        this.items.add(this.messageItem);
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public AlertType getAlertType() {
        return this.alertType;
    }

    public void setAlertType(AlertType alertType) {
        this.alertType = alertType;
    }

    public String getTypeName() {
        return "alert";
    }

    /**
     * Returns true while anything is still animating, so the caller keeps repainting, and false
     * once the timeout has fired.
     */
    public boolean flushIfPending() {
        boolean hasIndicator = false;
        hasIndicator = super.flushIfPending();
        if (this.messageItem != null) {
            hasIndicator |= this.messageItem.animate();
        }
        if (this.indicator != null) {
            hasIndicator |= this.indicator.animate();
        }
        // Example: with a timeout of 3000, 3001 ms after showNotify the elapsed time exceeds 3000
        // and the alert closes; -2 skips this check.
        if ((this.timeout != -2) && ((System.currentTimeMillis() - this.shownAt) > this.timeout)) {
            if (this.userListener != null) {
                this.userListener.commandAction(closeCommand, this);
            } else {
                this.commandAction(closeCommand, this);
            }
            return false;
        }
        return hasIndicator;
    }

    public void commandAction(Command c, Displayable d) {
        // With no saved screen there is nowhere to switch to, so the command is only logged.
        if (nextDisplayable == null) {
            Log.logDetail("error", "de.enough.polish.ui.Alert", 815, "unablet to handle command " + c.getLabel(), ": nextDisplayable == null.");
            return;
        }
        Displayable tmpDisplayable = nextDisplayable;
        // Cleared before switching, so a later close finds null and only logs.
        nextDisplayable = null;
        StyleRegistry.setCurrent(StyleRegistry.display, tmpDisplayable);
    }

    public void showNotify() {
        // Restarts the timeout clock each time the alert is shown.
        this.shownAt = System.currentTimeMillis();
        // A nextDisplayable set by the caller is kept; otherwise the screen shown before this one
        // is taken, skipping this alert itself and null.
        if (this.nextDisplayable == null) {
            Displayable current = StyleRegistry.display.getCurrent();
            if (current != this && current != null) {
                this.nextDisplayable = current;
            }
        }
        super.showNotify();
    }
}
