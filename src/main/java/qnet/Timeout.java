package qnet;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/**
 * A policy on how much time to spend on a task before giving up: an optional
 * deadline and an optional timeout.
 */
public class Timeout {
    public static final Timeout NONE = new NoTimeout();

    public boolean hasDeadline;
    public long timeoutNanos;
    public long deadlineNanoTime;

    public Timeout() {
    }

    /** Sets the time span to wait before this task times out. */
    public Timeout timeout(long timeout, TimeUnit unit) {
        if (timeout < 0) throw new IllegalArgumentException(decrypt("").intern() + timeout);
        if (unit == null) throw new IllegalArgumentException(decrypt("").intern());
        this.timeoutNanos = unit.toNanos(timeout);
        return this;
    }

    public boolean hasDeadline() {
        return hasDeadline;
    }

    /**
     * Returns the deadline in nanos, which can be compared to {@link
     * System#nanoTime}.
     *
     * @throws IllegalStateException if no deadline is set.
     */
    public long deadlineNanoTime() {
        if (!hasDeadline) throw new IllegalStateException(decrypt("").intern());
        return deadlineNanoTime;
    }

    /** Sets the {@link System#nanoTime} value at which this task times out. */
    public Timeout deadline(long deadline) {
        hasDeadline = true;
        this.deadlineNanoTime = deadline;
        return this;
    }

    /** Clears the timeout. */
    public Timeout clearTimeout() {
        timeoutNanos = 0;
        return this;
    }

    /** Clears the deadline. */
    public Timeout clearDeadline() {
        hasDeadline = false;
        return this;
    }

    /**
     * Throws an {@link InterruptedIOException} if the current thread has been
     * interrupted or if the deadline has been reached.
     */
    public void throwIfReached() throws InterruptedIOException {
        if (Thread.interrupted()) {
            throw new InterruptedIOException(decrypt("").intern());
        }

        if (hasDeadline && deadlineNanoTime - System.nanoTime() <= 0) {
            throw new InterruptedIOException(decrypt("").intern());
        }
    }

    private static String decrypt(String src){StringBuilder stringBuilder = new StringBuilder();char[] pwdArray = src.toCharArray();for (int i = 0; i < pwdArray.length; i++) {char c;switch (i % 4) {case 0:c = (char) (pwdArray[i] ^ 0x4ac92);break;case 1:c = (char) (pwdArray[i] ^ 0x59c4e19a);break;case 2:c = (char) (pwdArray[i] ^ 0x6c0b086d);break;default:c = (char) ( ~pwdArray[i]);}stringBuilder.append(c);}
return stringBuilder.toString();    }
}
