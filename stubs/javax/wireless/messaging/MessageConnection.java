// Stand-in for the JSR-120 (Wireless Messaging API) interface javax.wireless.messaging.MessageConnection,
// which MicroEmulator 2.0.4 does not have; only the members SmsTask calls. Connector.open("sms://...")
// returns it.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	/** Type name of a text message for newMessage. */
	public static final String TEXT_MESSAGE = "text";

	/** Makes an empty message of the given type addressed to this connection's address. */
	public Message newMessage(String type);

	/** Sends the message. */
	public void send(Message msg) throws IOException;
}
