package qnet;

import java.util.concurrent.TimeUnit;

/** A timeout that never times out: it ignores deadlines and timeouts. */
public final class NoTimeout extends Timeout {
    @Override
    public Timeout timeout(long timeout, TimeUnit unit) {
        return this;
    }

    @Override
    public Timeout deadline(long deadline) {
        return this;
    }

    @Override
    public void throwIfReached() {
    }
}
