/*
 * Records up to 30 seconds of microphone audio into memory and plays it back, drawn as a record
 * button, a play button and a progress bar with a position marker. One integer state drives
 * everything: key events and handleInput move the item between inactive, ready, recording,
 * recorded and playing. animate steps the two five-frame button sprites toward target frames and
 * asks for repaints while recording or playing. Recording runs createRecorder, startRecording,
 * then stopRecording, whose commit leads to a RECORD_STOPPED event that onRecordStopped uses to
 * copy the bytes, content type and duration. playRecording plays those bytes, and getData hands
 * them out as the DataSource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.StopTimeControl;
import javax.microedition.media.control.VolumeControl;

public class AudioRecordItem extends BaseItem implements PlayerListener,
        DataSource {

    /**
     * Text to display if an error occurs.
     */
    private String errorText = "";

    /**
     * The item's label.
     */
    private String label;

    /**
     * Line colour for the bar component: black.
     */
    private Colour lineColor = new Colour(0x000000);

    /**
     * Marker colour for the current play position: blue.
     */
    private Colour fillColor = new Colour(0x3366CC);

    /**
     * Current item state (-1 error, 0 ready to record, 1 recorded,
     * 2 inactive, 3 playing, 4 recording).
     */
    private int state = 2;
    /**
     * Current and target frame of each button sprite, in the range 0 to 4; animate moves each
     * current frame one step per call toward its target, so a change of target plays a transition
     * over up to four calls.
     */
    private int recordFrame = 4;
    private int recordTarget = 4;
    private int playFrame = 0;
    private int playTarget = 0;

    /**
     * Maximum recording length in microseconds, the MMAPI unit for media and stop times:
     * 30,000,000 is 30 seconds. It serves as the recorder's stop time, as the cut-off checked in
     * animate and as the full span of the bar while recording.
     */
    private static long maxRecordDuration = 30 * 1000000L;
    /**
     * Recorder media time at the moment recording stopped, in microseconds; it stays 0 until the
     * first RECORD_STOPPED, which keeps the marker hidden.
     */
    private long recordedDuration;

    /**
     * The audio recorder.
     */
    private Player recorder;

    /**
     * The audio player.
     */
    private Player player;

    /**
     * The record control.
     */
    private RecordControl recordControl;

    /**
     * The recorded audio data stream used during recording.
     */
    private ByteArrayOutputStream recordBuffer;

    /**
     * The recorded audio data that will be sent back to the server.
     */
    private byte[] recordedData;

    /**
     * The record button.
     */
    private Sprite recordSprite;

    /**
     * The play button.
     */
    private Sprite playSprite;

    /**
     * The stop button.
     */
    private Image stopImage;

    /**
     * The data content type.
     */
    private String contentType;

    public AudioRecordItem(String name, String label, Style form) {
        super(name, form);
        this.label = label;
        // Any image that fails to load puts the item in the error state, and paint then shows the
        // exception message instead of the controls.
        try {
            // Create the play/record button images
            Image playImage = Image.createImage("/playbutton.png");
            // Each button image is a vertical strip of five equal frames, so a 100-pixel-tall
            // strip gives 20-pixel frames numbered 0 to 4.
            playSprite = new Sprite(playImage, playImage.getWidth(),
                    playImage.getHeight() / 5);
            playImage = null;

            Image recordImage = Image.createImage("/recordbutton.png");
            recordSprite = new Sprite(recordImage, recordImage.getWidth(),
                    recordImage.getHeight() / 5);
            recordImage = null;

            stopImage = Image.createImage("/stopbutton.png");
        } catch (Exception e) {
            errorText = e.getMessage();
            e.printStackTrace();
            state = -1;
        }
    }

    /**
     * Builds a fresh capture player for each recording; realize comes before getControl because
     * MMAPI exposes controls only on a realized player.
     */
    private void createRecorder() throws IOException, MediaException {
        // Recording
        // Open the device's microphone.
        String localMediaURL = "capture://audio";

        recorder = Manager.createPlayer(localMediaURL);
        recorder.addPlayerListener(this);
        recorder.realize();

        // Obtain the RecordControl for the recorder
        recordControl = (RecordControl) recorder.getControl("RecordControl");

        // Set the recording volume
        VolumeControl volume = (VolumeControl) recorder
                .getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(80);
        }

        // Check that a RecordControl instance was successfully
        // created.
        if (recordControl == null) {
            // With no RecordControl the item cannot record: state -1, and startRecording stops.
            state = -1;
        } else {
            // Create an output stream to record to.
            recordBuffer = new ByteArrayOutputStream(32768);

            // Specify the stream that the recorder should use,
            // by passing it to the RecordControl.
            recordControl.setRecordStream(recordBuffer);
        }

        // The stop time makes capture stop at 30 seconds with a STOPPED_AT_TIME event, which
        // playerUpdate turns into stopRecording; when this control is absent, only the check in
        // animate enforces the limit.
        StopTimeControl stopControl = (StopTimeControl) recorder
                .getControl("StopTimeControl");

        if (stopControl != null) {
            stopControl.setStopTime(maxRecordDuration);
        }
    }

    /**
     * Frees players that have been realized and drops the button images; after a recording has
     * completed, recorder is already null here.
     */
    public void release() {
        if (recorder != null && recorder.getState() != Player.UNREALIZED) {
            recorder.removePlayerListener(this);
            recorder.deallocate();
            recorder = null;
        }
        if (player != null && player.getState() != Player.UNREALIZED) {
            player.removePlayerListener(this);
            player.deallocate();
            player = null;
        }
        recordBuffer = null;
        stopImage = null;
        playSprite = null;
        recordSprite = null;
    }

    /**
     * Fixed height of 36 pixels, so the bar and its 20-pixel end ticks are centred at y 18.
     */
    public int computeHeight(int parentWidth) {
        return 36;
    }

    /**
     * Asks for more width than any screen has; BaseItem.updateSize clamps it to the parent width,
     * so the item spans the available width.
     */
    public int computeWidth(int parentHeight) {
        return 100000;
    }

    /**
     * Only the inactive state reacts here: action 1 moves to the recorded state through
     * stopRecording, and any other action makes the item ready to record.
     */
    public boolean handleInput(int action, int width, int height, int[] bounds) {
        if (state == 2) {
            if (action == 1) {
                stopRecording();
            } else {
                setReady();
            }
        }
        return super.handleInput(action, width, height, bounds);
    }

    /**
     * Each attach returns the item to inactive, with both buttons animating toward frame 0.
     */
    public void onEnter() {
        resetState();
        super.onEnter();
    }

    public void paint(Graphics g, int width, int height) {
        // In the error state only errorText is drawn, at the top-left; otherwise exceptions while
        // painting are logged rather than thrown.
        if (state != -1) {
            // The bar starts 80 pixels in, to the right of the two buttons, and ends 20 pixels
            // before the right edge; height is passed as the vertical extent, so the bar sits at
            // height / 2.
            try {
                // Paint the progress bar
                paintProgress(g, 80, width - 100, height);

                // Paint the images
                paintButtons(g);
            } catch (Exception e) {
                Log.log("error",
                        "com.service2media.m2active.AudioRecordItem",
                        187,
                        "Ex: " + e.getClass().getName() + " - ",
                        e.getMessage());
            }
        } else {
            g.drawString(errorText, 0, 0, Graphics.TOP
                    | Graphics.LEFT);
        }
    }

    /**
     * The 8-pixel-wide marker's offset scales the current media time onto posW - 8 pixels, so its
     * right edge reaches the end of the bar at full time.
     */
    private void paintProgress(Graphics g, int posX, int posW, int posY) {
        g.setColor(lineColor.getRgb());

        // Draw left side
        g.drawLine(posX, posY / 2 - 10, posX, posY / 2 + 10);

        // Draw bar
        g.drawLine(posX, posY / 2, posX + posW, posY / 2);

        // Draw right side
        g.drawLine(posX + posW, posY / 2 - 10, posX + posW, posY / 2 + 10);

        int markerPosition = 0;

        // Calculate position of the marker
        if (state == 4) {
            // While recording, the bar spans the 30-second maximum: with posW 108, 30,000,000 /
            // 100 gives 300,000 microseconds per pixel, so 15 seconds of media time puts the
            // marker at 50.
            long msPerPixel = maxRecordDuration / (posW - 8);
            markerPosition = (int) (recorder.getMediaTime() / msPerPixel);
        } else if (state == 3) {
            if (recordedDuration > 0) {
                // During playback the bar spans the recorded length instead, so the marker reaches
                // the end when playback does.
                long msPerPixel = recordedDuration / (posW - 8);
                markerPosition = (int) (player.getMediaTime() / msPerPixel);
            }
        }

        // The marker is drawn only once a recording has a duration, so during the first recording
        // its position is computed but not shown.
        if (recordedDuration > 0) {
            // Draw the fill and outline
            g.setColor(fillColor.getRgb());
            g.fillRoundRect(posX + markerPosition, posY / 2 - 9, 8, 18, 4, 4);
            g.setColor(lineColor.getRgb());
            g.drawRoundRect(posX + markerPosition, posY / 2 - 9, 8, 18, 4, 4);
        }
    }

    /**
     * The record sprite sits at the origin with the play sprite directly to its right; the stop
     * image replaces the record button while recording and the play button while playing.
     */
    private void paintButtons(Graphics g) {
        recordSprite.setPosition(0, 0);
        playSprite.setPosition(recordSprite.getWidth(), 0);
        recordSprite.setFrame(recordFrame);
        playSprite.setFrame(playFrame);

        // Paint the images
        if (state != 4) {
            recordSprite.paint(g);
        } else {
            g.drawImage(stopImage, 0, 0, Graphics.TOP
                    | Graphics.LEFT);
        }
        if (state != 3) {
            playSprite.paint(g);
        } else {
            g.drawImage(stopImage, recordSprite.getWidth(),
                    0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * LEFT or UP goes from recorded back to ready, and RIGHT or DOWN goes from ready to recorded.
     * FIRE starts recording when ready, stops recording or playback, or plays when recorded. Each
     * game action is ignored when it comes from its digit key ('4', '2', '6', '8', '5'). Returns
     * whether the key was used.
     */
    public boolean handleKeyEvent(int keyCode, int gameAction) {
        boolean captured = false;
        if ((keyCode != '4' && gameAction == Canvas.LEFT)
                || (keyCode != '2' && gameAction == Canvas.UP)) {
            if (state == 1) {
                setReady();
                captured = true;
            }
        } else if ((keyCode != '6' && gameAction == Canvas.RIGHT)
                || (keyCode != '8' && gameAction == Canvas.DOWN)) {
            if (state == 0) {
                stopRecording();
                captured = true;
            }
        }

        // Take the OK button input
        if (keyCode != '5' && gameAction == Canvas.FIRE) {
            if (state == 0) {
                startRecording();
                captured = true;
            } else if (state == 4) {
                stopRecording();
                captured = true;
            } else if (state == 3) {
                stopRecording();
                captured = true;
            } else if (state == 1) {
                playRecording();
                captured = true;
            }
        }

        return captured;
    }

    private void resetState() {
        state = 2;
        recordTarget = 0;
        playTarget = 0;
    }

    /**
     * Ready: the record button animates up to frame 4 and the play button down to frame 0.
     */
    private void setReady() {
        state = 0;
        recordTarget = 4;
        playTarget = 0;
    }

    private void stopRecording() {
        if (state == 4) {
            try {
                // commit finishes writing into recordBuffer and leads to the RECORD_STOPPED event,
                // whose handler copies the data.
                recorder.stop();
                // Need to call commit to get the stream fed to the
                // byte array
                recordControl.commit();
            } catch (MediaException me) {
                Log.log("error",
                        "com.service2media.m2active.AudioRecordItem",
                        317,
                        "Media exception: ",
                        me.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (state == 3) {
            // Playback is torn down completely, so the next playRecording creates a fresh player
            // over the recorded bytes.
            try {
                player.stop();
                player.removePlayerListener(this);
                player.deallocate();
                player = null;
            } catch (MediaException e) {
            }
        }
        // Every path, including a call from the inactive or ready state, ends in the recorded
        // state, with the record button animating to frame 0 and the play button to frame 4.
        state = 1;
        recordTarget = 0;
        playTarget = 4;
    }

    private void startRecording() {
        try {
            createRecorder();
            if (recordControl == null) {
                return;
            }
            // The state is set before capture starts, so the next animate and paint already treat
            // the item as recording.
            state = 4;
            recordControl.startRecord();
            recorder.start();
        } catch (IOException e1) {
        } catch (MediaException e2) {
            // A MediaException leaves the item in the error state, so paint shows only errorText
            // from then on.
            state = -1; // problem with the recorder
        }
    }

    private void playRecording() {
        // recordedData is null until the first RECORD_STOPPED event; until then FIRE plays nothing
        // and the item stays in the recorded state.
        if (recordedData != null && recordedData.length > 0) {
            state = 3;
            ByteArrayInputStream bais;
            bais = new ByteArrayInputStream(recordedData);
            try {
                // The player decodes the bytes using the content type the RecordControl reported
                // for this recording.
                player = Manager.createPlayer(bais, contentType);
                player.addPlayerListener(this);
                player.realize();
                player.start();
                VolumeControl volume = (VolumeControl) player
                        .getControl("VolumeControl");
                if (volume != null) {
                    volume.setLevel(80);
                }
            } catch (IOException e) {
                // A failed start returns to the recorded state, where FIRE tries playback again.
                state = 1;
                Log.log("error",
                        "com.service2media.m2active.AudioRecordItem",
                        376,
                        "IOException: ",
                        e.getMessage());
            } catch (MediaException e) {
                state = 1;
                Log.log("error",
                        "com.service2media.m2active.AudioRecordItem",
                        379,
                        "IOException: ",
                        e.getMessage());
            }
        }
    }

    /**
     * Handles RECORD_STOPPED: takes the content type, uses the recorder's media time as the
     * duration, copies the buffer's bytes and empties the buffer for the next recording.
     */
    private void onRecordStopped() {
        contentType = recordControl.getContentType();
        recordedDuration = recorder.getMediaTime();
        recordedData = recordBuffer.toByteArray();
        recordBuffer.reset();

        // Dealloc/close audio player
        while (recorder.getState() == Player.STARTED) {
            Thread.yield();
        }
        recorder.deallocate();
        try {
            recorder.stop();
        } catch (MediaException e) {
        }

        recorder.deallocate();
        recorder.close();
        // Closed: release() has nothing left to free.
        recorder = null;
    }

    public boolean animate() {

        boolean dirty = false;

        // Recording and playback mark the item dirty on every call so that the marker keeps
        // moving.
        if (state == 4 || state == 3) {
            dirty = true;
        }

        // Check if we can stop recording
        if (state == 4 && recorder.getMediaTime() > maxRecordDuration) {
            stopRecording();
        }

        // Animate the button
        if (recordFrame != recordTarget) {
            if (recordFrame < recordTarget) {
                recordFrame++;
            } else {
                recordFrame--;
            }
            dirty = true;
        }

        if (playFrame != playTarget) {
            if (playFrame < playTarget) {
                playFrame++;
            } else {
                playFrame--;
            }
            dirty = true;
        }

        return dirty;
    }

    public void setForm(Style form) {
        super.setForm(form);
    }

    /**
     * STOPPED_AT_TIME from the recorder and END_OF_MEDIA end recording or playback and request a
     * new layout; RECORD_STOPPED, which follows commit, collects the recorded data.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.STOPPED_AT_TIME && player == recorder) {
            stopRecording();
            relayout();
        } else if (event == PlayerListener.END_OF_MEDIA && player == player) {
            stopRecording();
            relayout();
        }

        if (event == PlayerListener.RECORD_STOPPED) {
            onRecordStopped();
        }
    }

    /**
     * Returns an empty array rather than null before anything has been recorded.
     */
    public byte[] getData() {
        if (recordedData != null) {
            return recordedData;
        }

        return new byte[0];
    }

    /**
     * The DataSource name is the display label, not the item name passed to the base class.
     */
    public String getName() {
        return label;
    }

}
