// Stand-in for the JSR-135 (MMAPI) interface javax.microedition.media.control.StopTimeControl, which
// MicroEmulator 2.0.4's media subset lacks; only the member AudioRecordItem calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface StopTimeControl extends Control {
	/** Stops the player when its media time reaches stopTime (microseconds). */
	public void setStopTime(long stopTime) throws MediaException;
}
