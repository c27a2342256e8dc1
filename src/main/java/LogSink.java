/**
 * Receives every entry logged through Logger2 once registered with Logger2.addSink.
 */
public abstract class LogSink {

	public abstract void addEntry(LogEntry entry) throws Exception;
}
