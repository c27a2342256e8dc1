// Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager (JSR-135), whose
// createPlayer(String) returns null for every locator, so "capture://audio" gives no recorder, and
// which has no player for the recorded type. It keeps the host's tones and adds the microphone
// stand-in AmrAudioPlayer: "capture://audio" records, and "audio/amr" data (what it records) plays back.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.midp.media.audio.PCTone;

public final class Manager {

	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final PCTone pcTone = new PCTone();

	public static String[] getSupportedContentTypes(String protocol) {
		return new String[0];
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[0];
	}

	/** "capture://audio" (or "capture://audio?...") gives the microphone recorder; other locators none. */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator.equals("capture://audio") || locator.startsWith("capture://audio?")) {
			return new AmrAudioPlayer();
		}
		// An unknown locator gives null here, unlike JSR-135, which throws MediaException.
		return null;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (type.equals(AmrAudioPlayer.AMR_TYPE)) {
			return new AmrAudioPlayer(stream);
		}
		return null;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		pcTone.play(note, duration, volume);
	}
}
