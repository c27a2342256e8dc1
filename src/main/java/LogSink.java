/**
 * Receives every entry logged through Log once registered with Log.addSink.
 */
public abstract class LogSink {

	/**
	 * Anything thrown here is caught and dropped by Log.logDetail.
	 */
	public abstract void addEntry(LogEntry entry) throws Exception;
}
