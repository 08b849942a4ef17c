package qnet;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/**
 * A timeout that is kept in a shared queue, ordered by the time at which each
 * entry times out.
 */
public class AsyncTimeout extends Timeout {
    /**
     * How long {@link #awaitNext} waits on an empty queue before it reports
     * being idle.
     */
    public static final long IDLE_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(60);
    public static final long IDLE_TIMEOUT_NANOS = TimeUnit.MILLISECONDS.toNanos(IDLE_TIMEOUT_MILLIS);

    /** Sentinel node at the front of the queue. */
    public static AsyncTimeout head;

    public boolean inQueue;
    public AsyncTimeout next;
    public long timeoutAt;

    /**
     * Hook for subclasses to react to a timeout; does nothing by default.
     */
    public void timedOut() {

    }

    /**
     * Returns an {@link InterruptedIOException} whose cause is {@code cause},
     * if that is not null.
     */
    public IOException newTimeoutException(IOException cause) {
        InterruptedIOException e = new InterruptedIOException(decrypt2("").intern());
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }

    public final void exit(boolean throwOnTimeout) {
        try {
            boolean timedOut = cancelScheduled();
            if (timedOut && throwOnTimeout) {
                throw newTimeoutException(null);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final boolean cancelScheduled() {
        if (!this.inQueue) {
            return false;
        } else {
            this.inQueue = false;
            return remove(this);
        }
    }

    public final void enter() {
        if (this.inQueue) {
            throw new IllegalStateException(decrypt2("").intern());
        } else {
            long timeoutNanos = this.timeoutNanos;
            boolean hasDeadline = this.hasDeadline;
            if (timeoutNanos == 0L && !hasDeadline) {
                return;
            }

            this.inQueue = true;
            schedule(this, timeoutNanos, hasDeadline);
        }

    }


    public static synchronized void schedule(AsyncTimeout node, long timeoutNanos, boolean hasDeadline) {
        if (head == null) {
            head = new AsyncTimeout();
            new TimeoutWatchdog().start();
        }

        long now = System.nanoTime();
        if (timeoutNanos != 0L && hasDeadline) {
            timeoutNanos = Math.min(timeoutNanos, node.deadlineNanoTime() - now);
            node.timeoutAt = now + timeoutNanos;
        } else if (timeoutNanos != 0L) {
            node.timeoutAt = now + timeoutNanos;
        } else {
            if (!hasDeadline) {
                throw new AssertionError();
            }

            node.timeoutAt = node.deadlineNanoTime();
        }

        // Insert the node so that the queue stays sorted by remaining time.
        long remainingNanos = node.timeoutAt - now;
        AsyncTimeout prev;
        for (prev = head; prev.next != null && remainingNanos >= prev.next.timeoutAt - now; prev = prev.next) {
        }
        node.next = prev.next;
        prev.next = node;
        if (prev == head)
            AsyncTimeout.class.notify();
    }

    /** Unlinks {@code node}; returns true if it was no longer queued. */
    public static synchronized boolean remove(AsyncTimeout node) {
        AsyncTimeout current;
        for (current = head; current != null; current = current.next) {
            if (current.next == node) {
                current.next = node.next;
                node.next = null;
                return false;
            }
        }
        return true;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Removes and returns the node at the head of the list once it has timed
     * out. Returns {@link #head} if the list was empty and is still empty after
     * waiting {@code IDLE_TIMEOUT_MILLIS}; returns null after any other wait so
     * the caller can re-evaluate. The caller must hold the lock on
     * {@code AsyncTimeout.class}.
     */
    public static AsyncTimeout awaitNext() {
        try {
            AsyncTimeout node = AsyncTimeout.head.next;
            long now = System.nanoTime();
            if (node == null) {
                AsyncTimeout.class.wait(IDLE_TIMEOUT_MILLIS);
                return AsyncTimeout.head.next == null && System.nanoTime() - now >= IDLE_TIMEOUT_NANOS ? AsyncTimeout.head : null;
            } else {
                long waitNanos = node.timeoutAt - now;
                if (waitNanos > 0L) {
                    long ms = waitNanos / 1000000L;
                    AsyncTimeout.class.wait(ms, (int) (waitNanos - ms * 1000000L));
                    return null;
                } else {
                    AsyncTimeout.head.next = node.next;
                    node.next = null;
                    return node;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static String decrypt2(String src){StringBuilder stringBuilder = new StringBuilder();char[] pwdArray = src.toCharArray();for (int i = 0; i < pwdArray.length; i++) {char c;switch (i % 4) {case 0:c = (char) (pwdArray[i] ^ 0x487a7);break;case 1:c = (char) (pwdArray[i] ^ 0x588eefe3);break;case 2:c = (char) (pwdArray[i] ^ 0xedcc4fa0);break;default:c = (char) ( ~pwdArray[i]);}stringBuilder.append(c);}
return stringBuilder.toString();    }
}
