/**
 * Sets a volatile cancelled flag and forwards cancellation to the attached Downloader, if one is
 * set.
 */
public abstract class CancellableTask
		implements DownloadListener
{
	public Downloader cancelTarget;
	public volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
		if (cancelTarget != null) {
			cancelTarget.cancel();
		}
	}
}
