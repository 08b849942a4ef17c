package qnet;

/** Supplies bytes into a buffer. */
public interface Source {
    /** Reads up to {@code byteCount} bytes into {@code sink}; returns the count read, or -1 when exhausted. */
    long read(Buffer sink, long byteCount);

    Timeout timeout();
}
