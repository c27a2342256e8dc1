/*
 * Timer job that, on each run, sets device light 0 to level 100 through DeviceControl.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.TimerTask;

public class BacklightTask extends TimerTask {
    private final M2Active app;

    BacklightTask(M2Active app) {
        this.app = app;
    }

    public void run() {
        DeviceControl.setLights(0, 100);
    }
}
