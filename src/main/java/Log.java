import java.util.Vector;

/**
 * Static log front end: each call prints the entry and passes it to the registered sinks.
 */
public class Log {

	private static final Vector sinks = new Vector();

	public static void addSink(LogSink sink) {
		sinks.addElement(sink);
	}

	public static void log(String level, String className, int line, String message) {
		logDetail(level, className, line, message, null);
	}

	public static void log(String level, String className, int line, String message, Object detail) {
		// The detail is turned into text once here, so sinks always receive a String, and a null
		// detail stays null.
		logDetail(level, className, line, message, detail == null ? null : detail.toString());
	}

	public static void log(String level, String className, int line, Throwable t) {
		// The exception class name becomes the message and its message becomes the detail. t must
		// not be null.
		logDetail(level, className, line, t.getClass().getName(), t.getMessage());
	}

	public static void logDetail(String level, String className, int line, String message, String detail) {
		LogEntry entry = new LogEntry(level, className, line, message, detail);
		System.out.println(entry + (detail == null ? "" : " " + detail));
		// Sinks are called in registration order, on the thread that logs.
		for (int i = 0; i < sinks.size(); i++) {
			try {
				((LogSink) sinks.elementAt(i)).addEntry(entry);
			} catch (Exception e) {
				// a failing sink must not break the code that logs
			}
		}
	}

	public static void flush() {
		System.out.flush();
	}
}
