/*
 * Runnable that, when run, hands its stored target and integer id to CallbackDispatcher.dispatch.
 */
package qnet;

public final class CallbackTask implements Runnable {
	private final CallbackTarget target;
	private final int id;

	public CallbackTask(final CallbackTarget target, final int id) {
		this.target = target;
		this.id = id;
	}

	public final void run() {
		CallbackDispatcher.dispatch(this.target, this.id);
	}
}
