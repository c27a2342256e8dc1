/*
 * A MIDlet that drives a scene-based client. It loads each page URL through SceneLoader on an
 * OperationQueue, shows the resulting Scene, and keeps a back history of visited URLs. The byte
 * field state is a small state machine: loads, alerts, upgrade prompts and error screens set it,
 * and commandAction, onLoaded and onSceneReady branch on it. Loads follow a fixed order.
 * loadSceneWithParams queues a task that sets DOWNLOADING_CONTENT and starts the loader, and the
 * finished Scene arrives through onLoaded and onSceneReady, which queue setScene. Alerts show one
 * at a time, and the task queue stays paused until dismissAlert has drained pendingAlerts.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

public class M2Active extends MIDlet implements CommandListener,
        ResponseHandler, DownloadListener {

    /**
     * Set by the constructor and returned by getInstance, so it holds the most recently
     * constructed MIDlet.
     */
    private static M2Active instance;
    /**
     * Guards the one-time setup in startApp. It becomes true only after settings load, so a failed
     * load leaves later startApp calls on the setup path.
     */
    private boolean started;
    private Display display;
    /**
     * Serial runner for deferred work: page loads, scene switches, upgrades, SMS and exit all go
     * through it, and queueAlert pauses it while an alert is on screen.
     */
    private OperationQueue taskQueue;
    public SceneLoader sceneLoader;
    private AppConfig settings;
    private Downloader downloader;
    /**
     * The last Yes/No form built by showNewVersion or showExitConfirm; its answers come back to
     * commandAction.
     */
    private ItemForm dialog;
    /**
     * The scene on screen. setScene disposes the previous one before replacing it.
     */
    private Scene currentScene;
    /**
     * A loaded scene parked in CONTENT_READY until onSceneReady shows it or Cancel stops and
     * disposes it.
     */
    private Scene pendingScene;
    /**
     * setScene shifts currentUrl into here. The Back command loads it, and alert retries fall back
     * to it when currentUrl is null.
     */
    private String previousUrl;
    private int retryCount;
    private String currentUrl;
    private int pageIndex;
    /**
     * When true, Cancel in DOWNLOADING and No on the exit dialog return to the new-version prompt
     * instead of the scene.
     */
    private boolean upgradeRequired;
    private AlertScreen errorAlert;
    /**
     * retryUrl is loaded by Yes or close in ERROR_GOTO. externalUrl is opened through the platform
     * by close in FALLBACK_ALERT.
     */
    private String retryUrl, externalUrl;
    private Displayable resumeScreen;
    public Command cancelCommand;
    private Command backCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command reloadCommand;
    private String reloadTarget;
    /**
     * The please-wait canvas. showMenu rebuilds it, and showScreen stops its animation when
     * another screen replaces it.
     */
    private PleaseWaitCanvas overlay;
    /**
     * Set by pauseApp so that the next startApp toggles the scene back exactly once.
     */
    private boolean paused;
    /**
     * Whatever showScreen or showCurrentScene last put up. startApp restores it on resume when no
     * scene is in LOADED_SCENE.
     */
    private Displayable currentScreen;
    /**
     * The screen that was showing when the first alert of a chain appeared. dismissAlert(true)
     * returns to it.
     */
    private Displayable screenBeforeAlert;
    public boolean busy;
    /**
     * Set true by every load task. addToHistory records real URLs only while it is true.
     */
    public boolean sceneActive;
    private boolean reloading = false;
    /**
     * Recomputed by each load task. While true, addToHistory records the placeholder "empty"
     * instead of the URL.
     */
    private boolean historyDisabled;
    /**
     * Stamped by showCurrentScene. Each load request passes the time since then to the loader.
     */
    private long lastSceneTime = 0;
    /**
     * URL stack for BACK, with "empty" markers for entries that cannot be returned to;
     * addToHistory caps it at 20 entries.
     */
    private Vector history = new Vector();

    private Hashtable parameterTable = new Hashtable(16);

    public Hashtable attributes = new Hashtable();

    /**
     * Holds one of the byte constants below. It is 0 until first assigned, which matches none of
     * them.
     */
    private byte state;
    public boolean enabled = true;
    /**
     * At most one alert is on screen, and it is held here. Alerts raised meanwhile wait in
     * pendingAlerts in arrival order.
     */
    private AlertScreen currentAlert = null;
    private Vector pendingAlerts = new Vector();
    /**
     * Registered as the first screen in the constructor, before settings or the display field are
     * set up.
     */
    private SplashCanvas screenLock = new SplashCanvas();

    /**
     * Values for the state field, compared by identity in commandAction, onLoaded, onSceneReady
     * and the load task.
     */
    private static final byte PROMPT_UPGRADE = 6;
    private static final byte DOWNLOADING = 7;
    private static final byte EXIT_CONFIRM = 8;
    private static final byte DOWNLOADING_CONTENT = 9;
    private static final byte CONTENT_READY = 10;
    private static final byte ERROR_SCREEN = 11;

    private static final byte LOADED_SCENE = 12;
    private static final byte ERROR_RETURN = 15;
    private static final byte ERROR_GOTO = 16;
    private static final byte FATAL_ERROR = 17;

    private static final byte FALLBACK_ALERT = 19;

    /**
     * The constructor builds shared objects and commands but shows nothing beyond the splash;
     * startApp starts loading.
     */
    public M2Active() {
        // Register global style context.
        StyleRegistry.setCurrent(Display.getDisplay(this), screenLock);
        Thread.yield();

        settings = AppConfig.getInstance();

        display = Display.getDisplay(this);

        taskQueue = new OperationQueue(this, 3);

        HttpConnectionManager.getInstance().setApp(this);

        // commandAction compares commands by reference, so these exact objects must be attached to
        // every dialog and alert.
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        yesCommand = new Command("Yes", Command.OK, 1);
        noCommand = new Command("No", Command.CANCEL, 2);
        backCommand = new Command("Back", Command.CANCEL, 1);

        sceneLoader = new SceneLoader();

        started = false;
        previousUrl = null;
        retryCount = 0;
        currentUrl = null;
        pageIndex = 0;

        currentScene = null;
        upgradeRequired = false;
        paused = false;
        instance = this;
        busy = false;
    }

    public static M2Active getInstance() {
        return instance;
    }

    /**
     * The first call initialises everything and requests the splash URL. Later calls come after
     * pauseApp and resume the scene or the last screen.
     */
    public void startApp() throws MIDletStateChangeException {
        StyleRegistry.display = Display.getDisplay(this);
        if (!started) {
            try {
                // This may throw MissingKeyException. The catch below turns that into a fatal
                // alert, and started stays false.
                settings.load(this);
                started = true;
                Log.addSink(new LogBuffer());

                // Runs BacklightTask immediately and then every 5000 ms. The timer is held only in
                // this local variable.
                Timer timer = new Timer();
                timer.scheduleAtFixedRate(new BacklightTask(this),
                        0, 5000);

                StyleRegistry.alertActive = false;

                QuizScene.start(this);

                // With true, listConnections returns the push connections that have input waiting.
                // When there is any, the phone vibrates for 3000 ms.
                String conns[] = PushRegistry.listConnections(true);
                if (conns != null && conns.length > 0) {
                    Display.getDisplay(this).vibrate(3000);
                }

                // Only queues the load; the splash scene appears once the loader reports back.
                loadUrl(settings.splashUrl);

                Thread.yield();
            } catch (MissingKeyException ex) {

                // Display the error and halt the MIDlet.

                showFatalError(ex.getMessage(), true);
            }

            // Seeds the "allowcellid" store with entries "0" true, "1" false and "2" false when it
            // is empty. A record-store failure is ignored, and the app starts without them.
            try {
                PrefStore store = new PrefStore("allowcellid");
                if (store.getEntries().size() < 1) {
                    store.putAndSave("0", "true");
                    store.putAndSave("1", "false");
                    store.putAndSave("2", "false");
                }
            } catch (RecordStoreException ex2) {
            }

        } else {
            // Balances the togglePause from pauseApp, so the scene is toggled exactly once per
            // pause, also when an alert or a load showed instead of the scene.
            if (currentScene != null && paused) {
                currentScene.togglePause();
                paused = false;
            }
            // A scene that was showing is shown again; otherwise the alert, dialog or overlay that
            // was current is put back.
            if (currentScene != null && state == LOADED_SCENE) {
                showCurrentScene();
            } else {
                showScreen(currentScreen);
            }

        }
    }

    /**
     * Pauses the scene through togglePause; startApp undoes this using the paused flag.
     */
    public void pauseApp() {
        if (currentScene != null) {
            currentScene.togglePause();
        }
        paused = true;
    }

    /**
     * Shuts down in order: flush the log, stop caches, quiz, queue and overlay, then stop and
     * dispose the scene before notifyDestroyed.
     */
    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        Log.flush();

        ImageCache.shutdown();

        QuizScene.stop(this);

        if (null != taskQueue) taskQueue.stop();

        if (overlay != null) {
            overlay.stop();
        }
        if (currentScene != null) {
            currentScene.stop();
            currentScene.dispose();
        }

        notifyDestroyed();
    }

    public OperationQueue getTaskQueue() {
        return taskQueue;
    }

    /**
     * Every screen switch should pass through here so that currentScreen matches the display and a
     * running overlay animation is stopped.
     */
    private void showScreen(Displayable screen) {
        if (overlay != null && screen != overlay) {
            overlay.stop();
        }
        this.currentScreen = screen;
        StyleRegistry.setCurrent(display, screen);

    }

    /**
     * In DOWNLOADING, the response confirms the upgrade request and only an info alert is shown.
     * In any other state, the boot URL is loaded.
     */
    public void onResponse(FormState state, String response, String url) {
        if (this.state == DOWNLOADING) {

            showAlert(AlertType.INFO, null,
                    "You will receive a push-message for the new version.",
                    null, null);

            this.state = DOWNLOADING;
        } else {
            loadUrl(settings.bootUrl);
        }
    }

    /**
     * Codes 600, 606, 403 and 400/404/405/500 end in a fatal alert whose close exits the app. Any
     * other code, for example 502, goes to showWapFallback.
     */
    public void onHttpError(int code) {
        switch (code) {
            case 600:
                showFatalError("To use the program a working internet-connection is needed.",
                        true);
                break;

            case 403:
                showFatalError("User is blocked. Contact Acme for more information.",
                        true);
                break;
            case 400:
            case 404:
            case 405:
            case 500:
                showFatalError("There seems to be a server-problem. Our excuses for this inconvenience.",
                        true);
                break;

            case 606:
                showFatalError("To use the program a working internet-connection is needed.",
                        true);
                break;

            default:

                showWapFallback();

                break;

        }
    }

    public void onData(byte[] b) {
    }

    /**
     * Sets PROMPT_UPGRADE so that Yes queues launchUpgrade and No opens the exit dialog.
     * upgradeRequired makes later cancels come back here.
     */
    public void showNewVersion() {
        dialog = new ItemForm("New version", StyleRegistry.titleStyle);
        dialog.addTextItem("There is a new version available (this version can no longer be used). Do you want to download the new version?",
                StyleRegistry.bodyStyle);
        dialog.addCommand(yesCommand);
        dialog.addCommand(noCommand);
        dialog.setCommandListener(this);
        showScreen(dialog);
        this.state = PROMPT_UPGRADE;
        upgradeRequired = true;
    }

    /**
     * Runs as a queued task. One path hands the upgrade URL to the platform; the other downloads
     * it in-app behind a cancellable overlay, and both end in DOWNLOADING.
     */
    private void launchUpgrade() {
        if (settings.platformRequestUpgrade.compareTo("true") == 0) {
            try {
                // A true result from platformRequest means the MIDlet must exit before the request
                // is handled. exitApp only queues the exit, so the alert below still shows.
                if (this.platformRequest(settings.upgradeUrl)) {
                    exitApp();
                }

                showAlert(javax.microedition.lcdui.AlertType.INFO, null,
                        "The program will exit now.", null, null);
                state = DOWNLOADING;

            } catch (ConnectionNotFoundException ex) {
                showFatalError("ConnectionNotFound", false);
            }

        } else {
            // The overlay gets the Cancel command. Cancel in DOWNLOADING returns to the prompt or
            // the scene.
            refreshOverlay();
            downloader = new Downloader();
            try {
                downloader.download(settings.upgradeUrl, 0, this, null);
                state = DOWNLOADING;
            } catch (IOException ioex) {
                showFatalError("IOException", false);
            }
        }
    }

    public void refreshOverlay() {
        showMenu(true);
    }

    /**
     * Because overlay is cleared first, getOrCreateOverlay always builds a fresh canvas here. It
     * wraps the scene's screen when that screen is a CanvasListener.
     */
    public void showMenu(boolean showCancel) {
        Displayable screen;
        overlay = null;

        try {
            if (currentScene != null) {
                screen = currentScene.getScreen();
                if (screen != null && screen instanceof CanvasListener) {
                    overlay = getOrCreateOverlay((CanvasListener) screen,
                            StyleRegistry.overlayStyle);
                }
            }
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError, the error is logged, and the plain fallback-style overlay below
            // is used instead.
            System.gc();
            Log.log("error", "com.service2media.m2active.M2Active", 517, "out of memory");
        }

        if (overlay == null) {
            overlay = getOrCreateOverlay(null,
                    StyleRegistry.fallbackOverlayStyle);
        }

        if (showCancel) {
            overlay.addCommand(cancelCommand);
            overlay.setCommandListener(this);
        }

        overlay.start();

        StyleRegistry.alertActive = false;
        showScreen(overlay);

        StyleRegistry.alertActive = true;
    }

    /**
     * Acts only when the current screen is a PhotoView; any other screen is left alone.
     */
    public void resumeScene() {
        if (currentScreen != null && currentScreen instanceof PhotoView) {
            ((PhotoView) currentScreen).resume();
        }
    }

    public void pauseScene() {
        if (currentScreen != null && currentScreen instanceof PhotoView) {
            ((PhotoView) currentScreen).pause();
        }
    }

    /**
     * Returns true if overlay is displayed.
     *
     * @return true if overlay is displayed.
     */
    public boolean isOverlayShown() {
        return overlay != null;
    }

    /**
     * Reuses an existing canvas by rebinding its listener, and creates one only when none exists.
     */
    private PleaseWaitCanvas getOrCreateOverlay(CanvasListener c,
            Style style) {
        if (overlay == null) {
            overlay = new PleaseWaitCanvas(c, style);
        } else {
            overlay.setScreen(c);
        }
        return overlay;
    }


    /**
     * Yes queues exit. No returns to the upgrade prompt or the scene, depending on
     * upgradeRequired.
     */
    private void showExitConfirm() {
        dialog = new ItemForm("Confirm", StyleRegistry.titleStyle);
        dialog.addTextItem("Exit application?", StyleRegistry.bodyStyle);
        dialog.addCommand(yesCommand);
        dialog.addCommand(noCommand);
        dialog.setCommandListener(this);
        showScreen(dialog);
        state = EXIT_CONFIRM;
    }

    /**
     * Dispatches on the command object and then on state. The same Yes, No or Close means
     * different things in each state.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == cancelCommand) {
            // Cancelling the upgrade download returns to the mandatory prompt when upgradeRequired
            // is set, and otherwise to the scene.
            if (state == DOWNLOADING) {
                if (upgradeRequired) {
                    showNewVersion();
                } else {
                    showCurrentScene();
                }
            } else if (state == DOWNLOADING_CONTENT
                    || state == CONTENT_READY) {
                // In CONTENT_READY the loader is done, so the parked scene is discarded. In
                // DOWNLOADING_CONTENT the loader is still running, so it is cancelled.
                if (state == CONTENT_READY) {
                    if (pendingScene != null) {
                        pendingScene.stop();
                        pendingScene.dispose();
                        pendingScene = null;
                    }
                } else {
                    sceneLoader.cancel();
                }
                // The comparison is by reference, so only the very String object from AppConfig
                // counts as the splash URL. Cancelling the first load, or one made with no scene,
                // exits.
                if (currentScene != null
                        && currentUrl != AppConfig.getInstance().splashUrl) {
                    loadUrl(currentUrl);
                } else {
                    exitApp();
                }
            }
        } else if (command == yesCommand) {
            if (state == PROMPT_UPGRADE) {
                upgradeRequired = true;

                // The upgrade is deferred to the task queue instead of running inside the command
                // callback.
                taskQueue.enqueue(new Task() {
                    public void run() {
                        launchUpgrade();
                    }
                });

            } else if (state == EXIT_CONFIRM) {
                exitApp();
            } else if (state == ERROR_GOTO) {
                // The alert is dismissed first, which resumes the queue, and then the saved retry
                // target is loaded.
                dismissAlert(false);
                loadUrl(retryUrl);
            }
        } else if (command == noCommand) {
            if (state == PROMPT_UPGRADE) {
                showExitConfirm();
            } else if (state == EXIT_CONFIRM) {
                if (upgradeRequired) {
                    showNewVersion();
                } else {
                    showCurrentScene();
                }
            } else if (state == ERROR_GOTO) {
                dismissAlert(false);
                showCurrentScene();
            }
        } else if (command == backCommand) {
            // Back only works on a loaded scene and reloads the URL shown before the current one.
            if (state == LOADED_SCENE) {
                loadUrl(previousUrl);
            }
        } else if (command == AlertScreen.closeCommand) {

            if (state == ERROR_GOTO) {
                dismissAlert(false);

                loadUrl(retryUrl);
            } else if (state == FALLBACK_ALERT) {
                dismissAlert(false);
                retryUrl = "/nojava.xml";
                openExternal(externalUrl, retryUrl, false);
            } else if (state == ERROR_RETURN) {

                dismissAlert(false);

                if (null != resumeScreen) {
                    showScreen(resumeScreen);
                } else {

                    showCurrentScene();
                }
            } else if (state == ERROR_SCREEN) {

                dismissAlert(false);
                if (currentUrl != null) {
                    if (currentScene != null && currentScene.errorUrl != null) {
                        loadUrl(currentScene.errorUrl);
                    } else {
                        loadUrl(currentUrl);
                    }
                } else {
                    if (null == AppConfig.getInstance().fallbackUrl || AppConfig.getInstance().fallbackUrl.equals("")) {
                        showFatalError(
                                AppConfig.getInstance().netConfigMsg, true);
                    } else {
                        showExternalAlert(AlertType.ERROR, AppConfig.getInstance().netConfigMsg,
                                10000, AppConfig.getInstance().fallbackUrl);
                    }
                }
                StyleRegistry.alertActive = true;
            } else if (state != FATAL_ERROR && state != DOWNLOADING) {
                dismissAlert(true);
            } else {
                this.dismissAlert(false);
                this.exitApp();
            }
        } else if (command == this.reloadCommand) {
            loadUrl(reloadTarget);
        } else {
            // Any other command belongs to the scene's own screens and is passed on.
            currentScene.commandAction(command, displayable);
        }
    }

    /**
     * Puts the alert up directly rather than through queueAlert, so currentAlert and the queue
     * pause are untouched. ERROR_SCREEN makes close run the retry logic.
     */
    public void showErrorMessage(String message) {
        Image icon = null;
        try {
            icon = Image.createImage("/error.png");
        } catch (IOException ioex) {
        }
        // If /error.png cannot be read, icon stays null and the alert is built without an image.
        errorAlert = new AlertScreen("Error", message, icon, AlertType.ERROR,
                StyleRegistry.alertStyle);        
        errorAlert.setCommandListener(this);
        errorAlert.setTimeout(10000);
        StyleRegistry.alertActive = false;
        showScreen(errorAlert);
        state = ERROR_SCREEN;
    }


    /**
     * Picks an icon from the alert type; types other than the four listed, or an unreadable image,
     * give no icon. A null listener routes commands to this MIDlet.
     */
    public void showAlert(AlertType sound, String title, String message,
            Vector commands, CommandListener listener) {
        Image icon = null;
        try {
            if (sound == AlertType.ERROR)
                icon = Image.createImage("/error.png");
            else if (sound == AlertType.CONFIRMATION)
                icon = Image.createImage("/question.png");
            else if (sound == AlertType.INFO)
                icon = Image.createImage("/info.png");
            else if (sound == AlertType.WARNING)
                icon = Image.createImage("/warning.png");
        } catch (IOException ioex) {
        }
        AlertScreen alert = new AlertScreen(title, message, icon, sound,
                StyleRegistry.alertStyle);        
        for (int i=0; commands != null && i < commands.size(); i++) {
            alert.addCommand((Command) commands.elementAt(i));
        }

        if (listener != null) {
            alert.setCommandListener(listener);
        } else {
            alert.setCommandListener(this);
        }
        queueAlert(alert, sound);
    }

    /**
     * Pauses the task queue on every call, so queued loads wait until dismissAlert has drained the
     * chain.
     */
    private void queueAlert(AlertScreen alert, AlertType sound) {
        taskQueue.setPaused(true);
        // Taken before showScreen replaces currentScreen, so the saved screen is the one under the
        // alert, not the alert.
        Displayable currentBefore = currentScreen;
        if (currentAlert == null) {
            currentAlert = alert;
            StyleRegistry.alertActive = false;
            showScreen(alert);
            sound.playSound(display);
            screenBeforeAlert = currentBefore;
        } else {
            // The type is stored on the alert so that dismissAlert can replay its sound when it is
            // shown later.
            alert.setAlertType(sound);
            pendingAlerts.addElement(alert);
        }
    }

    /**
     * With alerts waiting, the next one is shown and the queue stays paused. Otherwise true
     * returns to the saved screen, or boots when none is saved, and false shows the scene.
     */
    public void dismissAlert(boolean clearPending) {
        currentAlert = null;
        if (pendingAlerts.size() > 0) {
            AlertScreen alert = (AlertScreen) pendingAlerts.firstElement();

            // push the current screen so we try to restore to the right screen.
            currentScreen = screenBeforeAlert;
            queueAlert(alert, alert.getAlertType());
            pendingAlerts.removeElementAt(0);
        } else {
            if (clearPending) {
                if (null != screenBeforeAlert) {
                    showScreen(screenBeforeAlert);
                } else {

                    loadUrl(AppConfig.getInstance().bootUrl);
                }
            } else {

                showCurrentScene();
            }
            screenBeforeAlert = null;

            StyleRegistry.alertActive = true;
            taskQueue.setPaused(false);
        }
    }

    /**
     * The retry target is url, else currentUrl, else previousUrl. With url null and currentUrl
     * "/a", for example, Yes or close loads "/a".
     */
    public void showAlertWithUrl(AlertType sound, String message,
            int timeoutValue, String url) {
        if (url != null) {
            retryUrl = url;
        } else {
            if (currentUrl != null) {
                retryUrl = currentUrl;
            } else {
                retryUrl = previousUrl;
            }
        }
       
        showAlert(sound, null, message, null, null);
        // Set after showAlert, which leaves state alone, so ERROR_GOTO is in force when the
        // alert's commands arrive.
        state = ERROR_GOTO;
    }

    /**
     * Same retry choice as showAlertWithUrl. With showOptions, Yes loads the retry target and No
     * dismisses back to the current scene.
     */
    public void showAlertWithOptions(AlertType sound, String message,
            int timeoutValue, String url, boolean showOptions) {
        Vector commands = null;

        if (url != null) {
            retryUrl = url;
        } else {
            if (currentUrl != null) {
                retryUrl = currentUrl;
            } else {
                retryUrl = previousUrl;
            }
        }
        if (showOptions) {
            commands = new Vector();
            commands.addElement(yesCommand);
            commands.addElement(noCommand);
        }
        
        showAlert(sound, null, message, commands, null);
        state = ERROR_GOTO;

    }

    /**
     * Builds on showAlertWithUrl and then overrides state, so close opens externalUrl through the
     * platform instead of loading retryUrl.
     */
    public void showExternalAlert(AlertType sound, String message,
            int timeoutValue, String url) {
        externalUrl = url;
        showAlertWithUrl(sound, message, timeoutValue, null);
        state = FALLBACK_ALERT;
    }

    /**
     * Notify about fatal errors.
     *
     * @param message the error message
     * @param exit whether to show the given message instead of the generic one
     */
    public void showFatalError(String message, boolean exit) {
        // Once a fatal alert is up, further fatal errors are ignored, so only the first message
        // shows, though each would be logged.
        if (state == FATAL_ERROR) {
            return;
        }
        if (exit) {
            showAlert(AlertType.ERROR, null, message, null, null);
        } else {
            showAlert(AlertType.ERROR, null,
                    "The program needs to exit due to an internal error. ",
                    null, null);
        }
        state = FATAL_ERROR;
        // The log gets the caller's message even when the user saw the generic text.
        Log.log("error", "com.service2media.m2active.M2Active", 935, "FATAL:", message);
    }

    /**
     * Disposes the old scene right away and shifts the URL pair. With currentUrl "/a" and a new
     * url "/b", previousUrl becomes "/a" and currentUrl "/b".
     */
    private void setScene(final Scene newScene, String url) {
        final Scene oldScene = null;
        if (currentScene != null) {
            currentScene.dispose();
            currentScene = null;
        }
        currentScene = newScene;
        previousUrl = currentUrl;
        currentUrl = url;
        showCurrentScene();
        if (oldScene != null) {
            taskQueue.enqueue(new Task() {
                public Scene scene = oldScene;

                public void run() {
                    if (scene != null) {
                        scene.dispose();
                    }
                    scene = null;
                }
            });
        }
    }

    /**
     * With no scene to show, this ends in a fatal alert with the generic internal-error text.
     */
    private void showCurrentScene() {
        if (currentScene != null) {
            if (overlay != null) {
                overlay.stop();
            }
            currentScreen = null;
            currentScene.setDisplay(display);
            currentScene.show();
            // Stamped on each show; the next load request measures its elapsed time from here.
            lastSceneTime = System.currentTimeMillis();
            currentScreen = currentScene.getScreen();
            // Reaching LOADED_SCENE enables the Back command and makes resume show the scene
            // again.
            state = LOADED_SCENE;
        } else {
            showFatalError("currentscene is null", false);
        }
    }

    /**
     * Defaults: no target frame or parameters, flags 0, the overlay allowed and the please-wait
     * screen not suppressed.
     */
    public void loadUrl(String url) {
        loadSceneWithParams(url, null, null, (byte) 0, true, null, false);
    }

    public void loadUrlWithFlag(String url, boolean loadMenu) {
        loadSceneWithParams(url, null, null, (byte) 0, loadMenu, null, false);
    }

    public void loadScene(String url, String targetFrame, Hashtable params,
            byte flags, boolean loadMenu, ProgressGauge callback) {
        loadSceneWithParams(url, targetFrame, params, flags, loadMenu, callback, false);
    }

    /**
     * Only queues the work. elapsed is measured now, at request time, not when the task finally
     * runs.
     */
    public void loadSceneWithParams(final String url,
            final String targetFrame, final Hashtable params,
            final byte flags, final boolean loadMenu,
            final ProgressGauge callback, final boolean noPleaseWait) {
        final long elapsed = System.currentTimeMillis() - lastSceneTime;
        taskQueue.enqueue(new Task() {
            private String sceneUrl;
            private String frameName;
            private Hashtable paramTable;
            private byte loadFlags;
            private long elapsedTime;
            private boolean menuEnabled;
            private boolean noWait;
            private ProgressGauge loadCallback;

            {
                sceneUrl = url;
                frameName = targetFrame;
                elapsedTime = elapsed;
                paramTable = params;
                loadFlags = flags;
                // project-internal urls never bring up the menu overlay
                if (url.startsWith("prj://")) {
                    menuEnabled = false;
                } else {
                    menuEnabled = loadMenu;
                }
                loadCallback = callback;
                noWait = noPleaseWait;
            }

            public void run() {
                sceneActive = true;
                // 9 equals DOWNLOADING_CONTENT, so a load still in progress is cancelled before a
                // new one starts.
                if (state == 9) {
                    sceneLoader.cancel();
                }
                if (currentScene != null) {
                    long startTime = System.currentTimeMillis();
                    // The current scene is only stopped. It stays current, and is disposed later
                    // by setScene.
                    currentScene.stop();
                }
                try {
                    // Without the menu overlay, an on-screen ContentForm is refreshed instead.
                    if (!menuEnabled && currentScreen != null
                            && currentScreen instanceof ContentForm) {
                        ScreenHelper.refresh((ContentForm) currentScreen);
                    }

                    // requests with a target frame or parameters are not kept in the history
                    if (null == frameName && null == paramTable) {
                        historyDisabled = false;
                    } else {
                        historyDisabled = true;
                    }
                    // Set before loadScene so that onLoaded accepts the result. A cancel or a
                    // newer load changes it, and the late scene is then discarded.
                    state = DOWNLOADING_CONTENT;
                    Scene scene = sceneLoader.loadScene(sceneUrl, frameName,
                            paramTable, loadFlags, elapsedTime, M2Active.this,
                            M2Active.this, loadCallback, noWait);
                    // A null return with the menu enabled brings up the please-wait overlay; a
                    // non-null return is not used here.
                    if (menuEnabled && scene == null) {
                        refreshOverlay();
                    }

                } catch (TransferException ex) {
                    showFatalError("LoaderException:" + ex.getMessage(), false);
                }
            }
        });
    }

    /**
     * The state is checked when the callback arrives. A scene arriving in any state but
     * DOWNLOADING_CONTENT is stopped and disposed at once.
     */
    public void onLoaded(final Scene scene, final String url) {
        if (state == DOWNLOADING_CONTENT) {
            taskQueue.enqueue(new Task() {
                private Scene loadedScene;
                private String loadedUrl;

                {
                    loadedScene = scene;
                    loadedUrl = url;
                }

                public void run() {
                    // onParsed(null) runs at most once per scene, and autoAdvance marks it as
                    // done. An exception is logged, and the scene is still handled below.
                    if (!loadedScene.autoAdvance) {
                        try {
                            loadedScene.onParsed((FormItem) null);

                            loadedScene.autoAdvance = true;
                        } catch (Exception ex) {
                            Log.log("error", "com.service2media.m2active.M2Active", 1314, "Inst.ex: url:" + loadedUrl + "ex:", ex);
                        }
                    }
                    // A scene that is not yet pending is parked in CONTENT_READY until
                    // onSceneReady shows it or Cancel drops it.
                    if (loadedScene.isPending()) {
                        // A disabled scene goes into history as "empty", so BACK skips over it.
                        if (loadedScene.enabled) {
                            addToHistory(loadedUrl);
                        } else {
                            addToHistory("empty");
                        }
                        setScene(loadedScene, loadedUrl);
                        pendingScene = null;
                    } else {
                        state = CONTENT_READY;
                        pendingScene = loadedScene;
                    }
                }
            });
        } else {
            scene.stop();
            scene.dispose();
        }
    }

    public void onSceneReady(Scene scene, String url) {
        // Only a scene parked by onLoaded is shown here; one that onLoaded has yet to look at is
        // left to it; in any other state it is dropped.
        if (state == M2Active.CONTENT_READY) {
            taskQueue.enqueue(new Task() {
                private Scene loadedScene;
                private String loadedUrl;

                {
                    loadedScene = scene;
                    loadedUrl = url;
                }

                public void run() {
                    // Same history and switch steps as onLoaded's pending branch, now for a scene
                    // that onLoaded parked.
                    if (loadedScene.enabled) {
                        addToHistory(loadedUrl);
                    } else addToHistory("empty");

                    setScene(loadedScene, loadedUrl);
                    pendingScene = null;
                }
            });
        } else if (state != DOWNLOADING_CONTENT) {
            // In DOWNLOADING_CONTENT the scene got ready before onLoaded's queued task ran; that
            // task finds it pending and shows it, so it is not dropped here.
            scene.stop();
            scene.dispose();
        }
    }

    /**
     * With history enabled and sceneActive set, the URL is added unless it repeats the top entry;
     * otherwise an "empty" marker is added. Adding a 21st entry drops the oldest.
     */
    private void addToHistory(String url) {
        if (!historyDisabled && sceneActive) {
            if (history.size() <= 0 || !history.lastElement().equals(url)) {
                history.addElement(url);
            }
        } else history.addElement("empty");
        // keep at most 20 entries
        if (history.size() > 20) {
            history.removeElementAt(0);
        }
    }

    /**
     * Queued, so the error is shown after the tasks already waiting. Unlike onHttpError, unknown
     * codes give a recoverable error screen rather than the WAP fallback.
     */
    public void onErrorCode(final int errorCode, final String url) {
        taskQueue.enqueue(new Task() {
            private int code;

            {
                code = errorCode;
            }

            public void run() {
                switch (code) {
                    case 403:
                        showFatalError(
                                "User is blocked. Contact Acme for more information.",
                                true);
                        break;
                    case 600:
                        showFatalError(
                                "To use the program a working internet-connection is needed.",
                                true);
                        break;
                    case 601:
                        // 601 takes the same fallback path that onHttpError uses for unlisted
                        // codes.
                        showWapFallback();
                        break;
                    case 602:
                        showFatalError("The program needs to exit due to an internal error. ",
                                true);
                        break;
                    case 604:
                        // 604 and 605 give a recoverable ERROR_SCREEN whose close retries the
                        // page.
                        showErrorMessage("This content is not supported by your mobile.");
                        break;
                    case 605:
                        showErrorMessage("HTTP has been disabled");
                        break;
                    case 606:
                        showFatalError("To use the program a working internet-connection is needed.",
                                true);
                        break;
                    case 400:
                    case 404:
                    case 405:
                    case 500:
                        // These codes are fatal only while the splash URL is current; see
                        // showServerError.
                        showServerError();
                        break;
                    default:
                        showErrorMessage(
                                "There seems to be a server-problem. Our excuses for this inconvenience.");
                        break;
                }
            }
        });
    }

    /**
     * Without a fallback URL, the network message is fatal. Otherwise the fallback is offered
     * through the platform, or /nojava.xml is loaded in-app.
     */
    public void showWapFallback() {
        if (null == AppConfig.getInstance().fallbackUrl || AppConfig.getInstance().fallbackUrl.equals("")) {
            showFatalError(
                    AppConfig.getInstance().netConfigMsg, true);
        } else {
            if (settings.platformRequestHttp.compareTo("true") == 0) {

                showExternalAlert(AlertType.ERROR, AppConfig.getInstance().netConfigMsg
                        + "\n" + "Select ok to start the wap alternative.",
                        10000, AppConfig.getInstance().fallbackUrl);
            } else {
                // This state lasts only until the queued load task sets DOWNLOADING_CONTENT.
                state = ERROR_SCREEN;
                loadUrl("/nojava.xml");
            }
        }

    }

    /**
     * The comparison is by reference with the splash URL object. A server error on any other page
     * can be retried, while one on the splash page ends the app.
     */
    public void showServerError() {
        if (currentUrl != AppConfig.getInstance().splashUrl)

            showErrorMessage("There seems to be a server-problem. Our excuses for this inconvenience.");
        
        else {
            showFatalError("There seems to be a server-problem. Our excuses for this inconvenience.", true);
        }
    }


    /**
     * Handles string commands from scene content; an unknown string does nothing. The scroll
     * commands act only when the current scene is a MixScene.
     */
    public void handleCommand(String command) {
        if (command.equals("EXIT")) {

            exitApp();
        } else if (command.equals("UPGRADE")) {

            // Clearing upgradeRequired makes Cancel during this download return to the scene
            // rather than the mandatory prompt.
            upgradeRequired = false;
            taskQueue.enqueue(new Task() {
                public void run() {
                    launchUpgrade();
                }
            });
        } else if (command.equals("PGDOWN")) {
            if (currentScene instanceof MixScene) {
                ((MixScene) currentScene).scrollDown();
            }
        } else if (command.equals("PGUP")) {
            if (currentScene instanceof MixScene) {
                ((MixScene) currentScene).scrollUp();
            }
        } else if (command.equals("AUTODOWN")) {
            if (currentScene instanceof MixScene) {
                ((MixScene) currentScene).scrollRight();
            }
        } else if (command.equals("AUTOUP")) {
            if (currentScene instanceof MixScene) {
                ((MixScene) currentScene).scrollLeft();
            }
        } else if (command.equals("BACK")) {

            // Drops the current page, skips "empty" markers and then removes the target itself,
            // since its load adds it back. With [/a, empty, /c], "/c" and "empty" are dropped and
            // then "/a", the list is empty, and "/a" is loaded.
            String target = null;
            if (history.size() > 1) {
                history.removeElementAt(history.size()-1);

                target = (String) history.lastElement();

                // skip entries that cannot be navigated back to
                while (target.equals("empty") && history.size() > 1) {
                    history.removeElementAt(history.size()-1);

                    target = (String) history.lastElement();

                    System.out.println("[[]] loop: URL = " + target);
                }


                history.removeElementAt(history.size()-1);

                // With [empty, empty], the loop stops at one entry and the last "empty" is
                // removed, leaving nothing to load.
                if (target != null && !target.equals("empty")) {
                    loadUrl(target);
                }
            } else {

                Log.log("error", "com.service2media.m2active.M2Active", 1531, "[[]] No history but back called from ", currentUrl);

                // One entry or none means there is nowhere to go back to, so the fixed welcome
                // page is loaded.
                loadUrl("/midlet/welcome.jsp");
            }

        } else if (command.equals("CLEARCACHE")) {
            ChecksumCache.getInstance().reset();
            showAlert(AlertType.INFO, null, "Local cache cleared",
                    null, null);
        } else if (command.equals("RELOAD")) {
            this.reloading = true;
            // Removing the checksum entry first makes the reload fetch the page instead of reusing
            // the cached copy.
            ChecksumCache.getInstance().remove(currentUrl);
            loadUrl(currentUrl);
        }
    }

    /**
     * Keeps the aspect ratio with integer math and nearest-neighbour sampling. For a 200x100
     * source and toWidth 50, toHeight is 25, and on an OutOfMemoryError or other Error it returns
     * null.
     */
    public static Image scaleImage(Image src, int toWidth) {
        long started = System.currentTimeMillis();
        try {
            int cellWidth = src.getWidth();
            int srcWidth = src.getWidth();
            int srcHeight = src.getHeight();
            int toHeight = toWidth * srcHeight / srcWidth;
            int[] buffer = new int[srcWidth * srcHeight];
            src.getRGB(buffer, 0, cellWidth, 0, 0, srcWidth, srcHeight);

            int[] scaledArray = new int[toWidth * toHeight];
            int nOffset, sOffset;
            // nearest-neighbour sampling
            for (int y = 0; y < toHeight; y++) {
                nOffset = y * toWidth;
                // The division happens before multiplying by the row width, giving a whole source
                // row. For example, y 10 maps to row 10*100/25 = 40, which starts at offset 8000.
                sOffset = y * srcHeight / toHeight * cellWidth;
                for (int x = 0; x < toWidth; x++) {
                    // Column x maps to x*srcWidth/toWidth, so in the example x 7 reads source
                    // column 28.
                    scaledArray[nOffset + x] = buffer[sOffset + (x * srcWidth / toWidth)];
                }
            }

            // true keeps the alpha channel read by getRGB, so transparent pixels stay transparent.
            Image scaledImage = Image
                    .createRGBImage(scaledArray, toWidth, toHeight,
                            true);
            long scaleTime = System.currentTimeMillis() - started;
            return scaledImage;

        } catch (Error e) {
            Log.log("error", "com.service2media.m2active.M2Active", 1581, "Out of memory scaling image");
        }

        return null;
    }

    /**
     * destroyApp runs as a queued task after the work already waiting, and any exception from it
     * is swallowed.
     */
    private void exitApp() {
        taskQueue.enqueue(new Task() {
            public void run() {
                try {
                    destroyApp(true);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Hands url to the platform from a queued task. A true result, or exit, ends the app;
     * otherwise fallback is loaded, and a failure shows an error alert that retries fallback.
     */
    public void openExternal(final String url, final String fallback,
            final boolean exit) {

        if (exit)
            showAlert(AlertType.INFO, null, "Exit", null, null);
        taskQueue.enqueue(new Task() {
            private String requestUrl;
            private String fallbackTarget;
            private boolean exitAfter;

            {
                requestUrl = url;
                fallbackTarget = fallback;
                exitAfter = exit;

            }

            public void run() {
                try {
                    boolean result = platformRequest(requestUrl);

                    if (result || exitAfter) {
                        // Calls notifyDestroyed directly, without the cleanup that destroyApp
                        // does.
                        notifyDestroyed();
                    } else if (fallbackTarget != null) {
                        loadUrl(fallbackTarget);
                    }

                } catch (Exception ex) {
                    Log.log("error", "com.service2media.m2active.M2Active", 1774, (new StringBuffer()).append("ex: ").append(ex.getClass().getName()).append(" / ").append(ex.getMessage()).append(" / url:").toString(), requestUrl);
                    showAlertWithUrl(AlertType.ERROR, "This content is not supported by your mobile.",
                            10000, fallbackTarget);
                } catch (Error err) {
                    Log.log("error", "com.service2media.m2active.M2Active", 1778, (new StringBuffer()).append("err: ").append(err.getClass().getName()).append(" / ").append(err.getMessage()).append(" / url:").toString(), requestUrl);
                    showAlertWithUrl(AlertType.ERROR, "This content is not supported by your mobile.",
                            10000, fallbackTarget);
                }
            }
        });
    }

    /**
     * Uses SmsTask's default port 5000 and no failure URL, so a failed send shows an alert that
     * retries the target.
     */
    public void sendSms(String phoneNumber, String text, String target) {
        taskQueue.enqueue(new SmsTask(this, phoneNumber, text, target));
    }

    public void sendSmsWithPort(String phoneNumber, String text,
            String successTarget, String failTarget, int port) {
        taskQueue.enqueue(new SmsTask(this, phoneNumber, text,
                successTarget, failTarget, port));
    }

    /**
     * Registers or unregisters an SMS push connection on the given port from a queued task,
     * accepting any sender with "*". It then loads the success or failure URL.
     */
    public void registerSms(final String successTarget,
            final String failTarget, final boolean register, final int port) {
        taskQueue.enqueue(new Task() {
            public String successUrl;
            public String failUrl;
            public boolean registerPush;
            public int smsPort;

            {
                successUrl = successTarget;
                failUrl = failTarget;
                registerPush = register;
                smsPort = port;
            }

            public void run() {
                if (registerPush) {
                    try {
                        PushRegistry.registerConnection("sms://:"
                                + smsPort, "M2Active", "*");
                        loadUrl(successUrl);
                    } catch (Exception e) {
                        Log.log("error", "com.service2media.m2active.M2Active", 1932, (new StringBuffer()).append("Cannot register:").append(e.getClass().getName()).append("/").toString(), e.getMessage());
                        loadUrl(failUrl);
                    }
                } else {
                    try {
                        PushRegistry.unregisterConnection("sms://:"
                                + smsPort);
                        loadUrl(successUrl);
                    } catch (Exception e) {
                        Log.log("error", "com.service2media.m2active.M2Active", 1941, (new StringBuffer()).append("Cannot unregister:").append(e.getClass().getName()).append("/").toString(), e.getMessage());
                        loadUrl(failUrl);
                    }
                }
            }
        });
    }

    /**
     * A value reaches only a ContentForm on screen; with any other screen, it is dropped.
     */
    public void forwardToForm(String value) {
        if (currentScreen instanceof ContentForm) {

            ((ContentForm) currentScreen).receiveMessage(value);
        }
    }
}
