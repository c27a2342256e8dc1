// Stand-in for the JSR-120 (Wireless Messaging API) interface javax.wireless.messaging.Message,
// which MicroEmulator 2.0.4 does not have: the common type of the messages a MessageConnection makes.
package javax.wireless.messaging;

/**
 * Unlike JSR-120, this has no address or timestamp methods.
 */
public interface Message {
}
