/*
 * Receives a callback by integer id, as CallbackDispatcher delivers it.
 */
package qnet;

public interface CallbackTarget {
    void onCallback(int id);
}
