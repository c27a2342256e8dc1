// Stand-in for JSR-135 (MMAPI) javax.microedition.media.PlayerListener: MicroEmulator 2.0.4's media
// subset has this interface without the recording and stop-time events AudioRecordItem listens for
// (RECORD_STOPPED, STOPPED_AT_TIME). Same members and values as MicroEmulator's, plus those two.
package javax.microedition.media;

public interface PlayerListener {
	public static final String STARTED = "started";
	public static final String STOPPED = "stopped";
	public static final String END_OF_MEDIA = "endOfMedia";
	public static final String DURATION_UPDATED = "durationUpdated";
	public static final String DEVICE_UNAVAILABLE = "deviceUnavailable";
	public static final String DEVICE_AVAILABLE = "deviceAvailable";
	public static final String VOLUME_CHANGED = "volumeChanged";
	public static final String ERROR = "error";
	public static final String CLOSED = "closed";
	/** The player stopped at the time set through StopTimeControl. */
	public static final String STOPPED_AT_TIME = "stoppedAtTime";
	/** Recording stopped. */
	public static final String RECORD_STOPPED = "recordStopped";

	public void playerUpdate(Player player, String event, Object eventData);
}
