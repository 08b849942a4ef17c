package qnet;

/** The reading side of a {@link Stream}. */
public final class StreamSource {
    public final Stream stream;
    /** Bytes the peer may send before the window is updated. */
    public final long maxByteCount;
    public boolean finished;
    public boolean closed;

    public StreamSource(Stream stream, long maxByteCount) {
        this.stream = stream;
        this.maxByteCount = maxByteCount;
    }
}
