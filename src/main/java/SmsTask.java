/*
 * A queued task that sends one text message to address on port, then loads successUrl. On any
 * exception it loads failUrl or, lacking one, shows an error alert whose retry target is
 * successUrl. The connection is closed in the finally block whatever happens.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Task for sending SMS.
 */
public class SmsTask extends Task {

    private String address, successUrl, failUrl, text;
    private int port;

    /**
     * Uses port 5000 and leaves failUrl null, so failures use the alert path.
     */
    public SmsTask(M2Active app, String address, String text,
            String successUrl) {
        this.app = app;
        this.address = address;
        this.text = text;
        this.successUrl = successUrl;
        this.port = 5000;
    }

    public SmsTask(M2Active app, String address, String text,
            String successUrl, String failUrl, int port) {
        // Chains to the short form first, then overrides the port and sets the failure URL.
        this(app, address, text, successUrl);
        this.port = port;
        this.failUrl = failUrl;
    }

    private final M2Active app;

    public void run() {
        MessageConnection smsconn = null;
        TextMessage txtmessage = null;

        try {
            String target = "sms://" + address;
            // 5000 is the default port and is left out of the address
            if (port != 5000) {
                target += ":" + port;
            }

            smsconn = (MessageConnection) Connector.open(target);
            txtmessage = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);

            txtmessage.setPayloadText(text);
            smsconn.send(txtmessage);

            app.loadUrl(successUrl);
        } catch (Exception e) {
            Log.log("error", "com.service2media.m2active.M2Active", 1825, "SMS: " + e.getClass().getName() + "/", e.getMessage());
            if (failUrl != null)
                app.loadUrl(failUrl);
            else
                app.showAlertWithUrl(AlertType.ERROR, "Failed", 5000,
                        successUrl);
        } finally {
            try {
                if (smsconn != null)
                    smsconn.close();
            } catch (Exception e) {
            }
        }
    }
}
