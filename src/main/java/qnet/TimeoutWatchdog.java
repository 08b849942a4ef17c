package qnet;

/** Daemon thread that takes timed-out nodes off {@link AsyncTimeout}'s queue and calls {@code timedOut}. */
public final class TimeoutWatchdog extends Thread {
    public TimeoutWatchdog() {
        super("TimeoutWatchdog");
        setDaemon(true);
    }

    @Override
    public void run() {
        while (true) {
            AsyncTimeout timedOut;
            try {
                synchronized (AsyncTimeout.class) {
                    timedOut = AsyncTimeout.awaitNext();
                    if (timedOut == null) continue;
                    if (timedOut == AsyncTimeout.head) {
                        // The queue stayed empty: stop; the next schedule() starts a new watchdog.
                        AsyncTimeout.head = null;
                        return;
                    }
                }
            } catch (Exception interrupted) { // awaitNext rethrows InterruptedException unchecked
                continue;
            }
            timedOut.timedOut();
        }
    }
}
