package qnet;

/** Receives one event or response. */
public interface Callback {
    void accept(Object event);
}
