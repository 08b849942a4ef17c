package qnet;

/** The writing side of a {@link Stream}. */
public final class StreamSink implements Sink {
    public final Stream stream;
    public boolean finished;
    public boolean closed;

    public StreamSink(Stream stream) {
        this.stream = stream;
    }
}
