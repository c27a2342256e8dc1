// Stand-in for a phone's microphone and AMR audio player (JSR-135), which MicroEmulator 2.0.4 and
// this machine lack. Made by the stand-in Manager: createPlayer("capture://audio") gives a recorder
// whose RecordControl writes an AMR-NB file ("#!AMR\n" and one frame per 20 ms recorded; there is no
// microphone here, so every frame is a NO_DATA frame, i.e. silence), and createPlayer(InputStream,
// "audio/amr") plays such a file back: there is no sound device either, so playing runs its media
// time over the frames' duration and then reports END_OF_MEDIA.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.StopTimeControl;

import org.microemu.MIDletBridge;

class AmrAudioPlayer implements Player, RecordControl, StopTimeControl, Runnable {

	static final String AMR_TYPE = "audio/amr";
	private static final String HEADER = "#!AMR\n";
	/** Microseconds per AMR frame. */
	private static final long FRAME_US = 20000;
	/** Header byte of a NO_DATA frame (frame type 15), which carries no speech bytes. */
	private static final int NO_DATA = 0x7C;
	/** Speech bytes after the header byte, by frame type (AMR-NB storage format, RFC 4867 5.3). */
	private static final int[] FRAME_BYTES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };

	private final boolean capture;
	private final long duration;
	private int state = UNREALIZED;
	/** Media time (us) gathered up to the last start. */
	private long mediaTime;
	/** System time (ms) of the last start while STARTED. */
	private long startedAt;
	private long stopTime = Long.MAX_VALUE;
	private final Vector listeners = new Vector();
	private OutputStream recordStream;
	private boolean recording;
	private long recordFrom;
	/** The thread that watches the end of the current start; an older one finds itself replaced and ends. */
	private Thread timer;

	/** A recorder on the (silent) microphone. */
	AmrAudioPlayer() {
		capture = true;
		duration = TIME_UNKNOWN;
		MIDletBridge.addMediaPlayer(this);
	}

	/** A player of the AMR file read from in. */
	AmrAudioPlayer(InputStream in) throws IOException, MediaException {
		capture = false;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		byte[] data = bytes.toByteArray();
		if (!new String(data, 0, Math.min(data.length, HEADER.length()), "ISO-8859-1").equals(HEADER)) {
			throw new MediaException("not an AMR file");
		}
		long frames = 0;
		for (int i = HEADER.length(); i < data.length; i += 1 + FRAME_BYTES[(data[i] >> 3) & 15]) {
			frames++;
		}
		duration = frames * FRAME_US;
		MIDletBridge.addMediaPlayer(this);
	}

	public synchronized void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		synchronized (this) {
			prefetch();
			if (state == STARTED) {
				return;
			}
			if (!capture && mediaTime >= duration) {
				mediaTime = 0;
			}
			state = STARTED;
			startedAt = System.currentTimeMillis();
			timer = new Thread(this);
			timer.start();
		}
		fire(PlayerListener.STARTED, new Long(getMediaTime()));
	}

	public void stop() throws MediaException {
		synchronized (this) {
			checkOpen();
			if (state != STARTED) {
				return;
			}
			halt();
		}
		fire(PlayerListener.STOPPED, new Long(getMediaTime()));
	}

	/** Leaves STARTED, keeping the media time reached. */
	private void halt() {
		mediaTime = getMediaTime();
		state = PREFETCHED;
		notifyAll();
	}

	/** Waits while started for the end of the media or the stop time and reports it. */
	public void run() {
		String event;
		synchronized (this) {
			while (true) {
				if (state != STARTED || timer != Thread.currentThread()) {
					return;
				}
				long end = Math.min(stopTime, capture ? Long.MAX_VALUE : duration);
				long left = end - getMediaTime();
				if (left <= 0) {
					halt();
					if (end == stopTime) {
						mediaTime = stopTime;
						event = PlayerListener.STOPPED_AT_TIME;
					} else {
						mediaTime = duration;
						event = PlayerListener.END_OF_MEDIA;
					}
					break;
				}
				try {
					wait(Math.max(1, Math.min(left / 1000, 1000)));
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		fire(event, new Long(mediaTime));
	}

	public void deallocate() {
		try {
			stop();
		} catch (MediaException e) {
		}
		synchronized (this) {
			if (state == PREFETCHED) {
				state = REALIZED;
			}
		}
	}

	public void close() {
		synchronized (this) {
			if (state == CLOSED) {
				return;
			}
			if (state == STARTED) {
				halt();
			}
			state = CLOSED;
		}
		MIDletBridge.removeMediaPlayer(this);
		fire(PlayerListener.CLOSED, null);
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			throw new IllegalStateException("unrealized");
		}
		if (capture) {
			throw new MediaException("cannot reposition a capture");
		}
		mediaTime = Math.max(0, Math.min(now, duration));
		startedAt = System.currentTimeMillis();
		return mediaTime;
	}

	public synchronized long getMediaTime() {
		long t = mediaTime;
		if (state == STARTED) {
			t += (System.currentTimeMillis() - startedAt) * 1000;
		}
		return capture ? t : Math.min(t, duration);
	}

	public synchronized int getState() {
		return state;
	}

	public long getDuration() {
		return duration;
	}

	public String getContentType() {
		return AMR_TYPE;
	}

	/** Plays once; a loop count is not kept. */
	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		checkOpen();
		if (listener != null) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		checkOpen();
		listeners.removeElement(listener);
	}

	/**
	 * A null type fails here with NullPointerException from startsWith; JSR-135 specifies
	 * IllegalArgumentException for a null type.
	 */
	public Control getControl(String type) {
		if (type.startsWith("javax.microedition.media.control.")) {
			type = type.substring("javax.microedition.media.control.".length());
		}
		if (type.equals("StopTimeControl") || (capture && type.equals("RecordControl"))) {
			return this;
		}
		return null;
	}

	public Control[] getControls() {
		return capture ? new Control[] { this } : new Control[] { (StopTimeControl) this };
	}

	/**
	 * JSR-135 throws IllegalStateException when a stop time is set on a STARTED player that
	 * already has one; this stub always replaces it and wakes the timer thread.
	 */
	public synchronized void setStopTime(long time) {
		stopTime = time;
		notifyAll();
	}

	public synchronized void setRecordStream(OutputStream stream) {
		recordStream = stream;
	}

	public synchronized void startRecord() {
		if (recordStream == null) {
			throw new IllegalStateException("no record stream");
		}
		recording = true;
		recordFrom = getMediaTime();
	}

	/** Ends the recording: writes the AMR file of the time recorded to the stream. */
	public void commit() throws IOException {
		long recorded;
		synchronized (this) {
			if (!recording) {
				throw new IllegalStateException("not recording");
			}
			recording = false;
			recorded = getMediaTime() - recordFrom;
			recordStream.write(HEADER.getBytes("ISO-8859-1"));
			for (long f = recorded / FRAME_US; f > 0; f--) {
				recordStream.write(NO_DATA);
			}
			recordStream.flush();
		}
		fire(PlayerListener.RECORD_STOPPED, new Long(getMediaTime()));
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("player closed");
		}
	}

	private void fire(String event, Object data) {
		Object[] all;
		synchronized (listeners) {
			all = new Object[listeners.size()];
			listeners.copyInto(all);
		}
		for (int i = 0; i < all.length; i++) {
			((PlayerListener) all[i]).playerUpdate(this, event, data);
		}
	}
}
