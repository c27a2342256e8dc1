import java.util.Vector;

/**
 * Queue to allow serialised execution of operations. Tasks are supplied
 * to the queue and then executed in sequence by a thread at the given priority.
 */
public class OperationQueue implements Runnable {
	private M2Active owner;
	/** Flag indicating whether the queue is still running */
	private volatile boolean running = true;
	private volatile boolean paused = false;
	/** List of operations pending execution */
	private final Vector pending = new Vector();

	/**
	 * The worker thread starts inside the constructor, so tasks may run before the creating code
	 * continues.
	 */
	public OperationQueue(M2Active app, int priority) {
		owner = app;
		Thread t = new Thread(this);
		t.setPriority(priority);
		t.start();
	}

	public void enqueue(Task task) {
		synchronized (this) {
			pending.addElement(task);
			notify();
		}
	}

	public void stop() {
		running = false;
		synchronized (this) {
			notify();
		}
	}
	
	public void setPaused(boolean value) {
		this.paused = value;
		synchronized (this) {
			notify();
		}
	}
	
	public void run() {
		Task task = null;
		// running is checked only between tasks, so stop() lets a running task finish first.
		while (running) {
			synchronized (this) {
				task = null;
				// While paused, tasks stay queued and the thread waits; setPaused and enqueue both
				// notify to wake it.
				if (pending.size() > 0 && !paused) {
					task = (Task) pending.firstElement();
					pending.removeElementAt(0);
				} else {
					try {
						wait();
					} catch (InterruptedException e) {
						// ignore
					}
				}
			}
			// The task runs outside the lock so enqueue, stop and setPaused are not blocked during
			// execution.
			if (task != null) {
				try {
					task.execute();
				} catch (Exception e) {
					Log.log("fatal", "com.service2media.m2active.OperationQueue", 110, "exception:" + e.getClass().getName() + ":", e.getMessage());
					Log.log("fatal", "com.service2media.m2active.OperationQueue", 111, e);
					// After reporting the failure the loop carries on with the next task.
					owner.showFatalError("Unhandled exception in queue: " + e.getMessage(), false);
				} catch (Error e) {
					Log.log("fatal", "com.service2media.m2active.OperationQueue", 116, "error:" + e + " -- " + e.getClass().getName() + " == ", e.getMessage());
					Log.log("fatal", "com.service2media.m2active.OperationQueue", 117, e);
					owner.showFatalError("Unhandled error in queue: " + e.getMessage(), false);
				}
			}
		}
	}

}
