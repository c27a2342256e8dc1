/**
 * Receives the callbacks of one logical channel of SocketConnectionManager.
 */
public interface ConnectionListener {
	/** The server established the channel. */
	public void onConnected(String name);

	/** The channel was closed. */
	public void onClosed(String name);

	/** The server refused the channel. */
	public void onFailed(String name);

	/** The socket was lost and reconnected; the channel is gone. */
	public void onSessionLost();

	/** The buffer the next incoming bytes are read into. */
	public ByteCursor getCursor();

	/** The buffer returned by getCursor is full. */
	public void onDataComplete(String name);
}
