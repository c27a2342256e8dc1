/**
 * A unit of work for OperationQueue. The queue calls execute(); a task overrides either execute()
 * or run(), which execute() calls.
 */
public abstract class Task {

	private boolean done = false;

	public void execute() {
		run();
		// Set only after run returns, so a run that throws leaves the task not done.
		done = true;
	}

	public void run() {
	}

	public boolean isDone() {
		return done;
	}
}
