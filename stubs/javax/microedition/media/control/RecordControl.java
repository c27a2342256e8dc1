// Stand-in for the JSR-135 (MMAPI) interface javax.microedition.media.control.RecordControl, which
// MicroEmulator 2.0.4's media subset lacks; only the members AudioRecordItem calls.
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
	/** The stream the recorded data is written to. */
	public void setRecordStream(OutputStream stream);

	/** Starts recording while the player is started. */
	public void startRecord();

	/** Ends the recording and writes the recorded data to the stream. */
	public void commit() throws IOException;

	/** Content type of the recorded data. */
	public String getContentType();
}
