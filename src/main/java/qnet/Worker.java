/*
 * A single-method callback: implementations do their work when process() is called.
 */
package qnet;

public interface Worker {
    void process();
}
