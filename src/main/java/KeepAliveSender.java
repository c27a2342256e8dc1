/**
 * Writes a keep-alive frame only while connected: length 5, connection id 0 (system), then message
 * type 4; write failures are ignored.
 */
public class KeepAliveSender extends Task {
	private final SocketConnectionManager manager;
	
	KeepAliveSender(SocketConnectionManager manager)
	{
		super();
		this.manager = manager;
	}

	public void execute(){
		if(manager.connected){
			try{
				manager.output.writeInt(5);
				manager.output.writeInt(0);
				manager.output.write(4); // Keep alive
				manager.output.flush();
			}catch(Throwable t){
				// Don't really care
			}
		}
	}
}
