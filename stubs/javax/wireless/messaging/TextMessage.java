// Stand-in for the JSR-120 (Wireless Messaging API) interface javax.wireless.messaging.TextMessage,
// which MicroEmulator 2.0.4 does not have; only the member SmsTask calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
	/** Sets the text of the message. */
	public void setPayloadText(String data);
}
