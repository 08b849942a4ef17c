package qnet;

/** Receives the bytes written to a stream. */
public interface Sink {
}
