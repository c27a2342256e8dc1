/*
 * Timer callback queuing a keep-alive send through the manager, whose enqueue also starts
 * connecting when disconnected.
 */
import java.util.TimerTask;

public class KeepAliveTask extends TimerTask {
	private final SocketConnectionManager manager;

	KeepAliveTask(SocketConnectionManager manager) {
		this.manager = manager;
	}

	public void run() {
		manager.enqueue(new KeepAliveSender(manager));
	}
	
	
}
