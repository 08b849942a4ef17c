/*
 * Marker interface with no methods, passed to DialogHandler's retry methods.
 */
package qnet;

public interface DialogCallback {
}
