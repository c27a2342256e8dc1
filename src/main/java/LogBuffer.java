/*
 * Keeps the 50 newest log entries. Each error or fatal entry starts a thread that posts all held
 * entries, as one text report, to the configured log URL.
 */
import java.io.IOException;
import java.util.Vector;

public class LogBuffer extends LogSink {

	public Vector entries = new Vector();

	public void addEntry(LogEntry entry) throws Exception {
		synchronized (entries) {
			entries.addElement(entry);
			// Drops the oldest entry, so after the 51st add the vector again holds 50.
			if (entries.size() > 50)
				entries.removeElementAt(0);
		}
		if (entry.level.equals("error") || entry.level.equals("fatal")) {
			(new Thread(new LogUploader())).start();
		}
	}

	public class LogUploader implements Runnable, RequestListener {
		public void run() {
			try {
				HttpRequest request = new HttpRequest();
				// The lock is held across the upload call, so addEntry on other threads waits
				// until upload returns.
				synchronized (entries) {
					StringBuffer buf = new StringBuffer("Last entries:\n");

					for (int i = 0; i < entries.size(); ++i) {
						LogEntry entry = (LogEntry) entries.elementAt(i);
						buf.append(entry.time + " - " + entry.toString()
								+ "(" + entry.detail + ")" + "\n");
					}
					request.upload(AppConfig.getInstance().logUrl, buf
							.toString(), 0L, this, null);
				}
			} catch (IOException e) {
				// Network failures are dropped silently; other exceptions and errors go to the
				// midlet's error display.
				;
			} catch (Exception e) {
				M2Active.getInstance().showFatalError(
						"HttpLog UCEX: " + e.getMessage(), false);
			} catch (Error e) {
				M2Active.getInstance().showFatalError(
						"HttpLog UCER: " + e.getClass() + ", "
								+ e.getMessage(), false);
			}

		}

		public void onProgress(int progress) {
		}

		public void onResult(ResponseInfo info, String hash, String userId) {
		}

		public void onData(byte[] aData) {
		}
	}
}
