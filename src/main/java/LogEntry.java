/**
 * One log record as handed to the log sinks: level ("error", "fatal", ...), the class and line it
 * came from, the message and an optional detail (an exception or a value, as text).
 */
public class LogEntry {
	public final String level;
	public final String className;
	public final int lineNumber;
	public final String message;
	public final String detail;
	public final long time;

	public LogEntry(String level, String className, int lineNumber, String message, String detail) {
		this.level = level;
		this.className = className;
		this.lineNumber = lineNumber;
		this.message = message;
		this.detail = detail;
		// The time is stamped when the entry is built, which Log.logDetail does just before
		// printing it and handing it to the sinks.
		this.time = System.currentTimeMillis();
	}

	public String toString() {
		// The detail and time are left out. Log prints the detail after this text itself.
		return level + " " + className + ":" + lineNumber + " " + message;
	}
}
