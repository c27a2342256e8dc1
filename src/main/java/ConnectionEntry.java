/**
 * Pairs a logical connection's name and listener with its id, which stays -1 until the server's
 * establish reply sets it.
 */
public class ConnectionEntry {
	public int connectionId;
	public ConnectionListener listener;
	public String name;
	private final SocketConnectionManager manager;

	ConnectionEntry(SocketConnectionManager manager, int connectionId, ConnectionListener listener, String name){
		this.manager = manager;
		this.connectionId = connectionId;
		this.listener = listener;
		this.name = name;
	}

}
