/*
 * Marker interface with no methods, which DialogHandler.onExtraTapped receives.
 */
package qnet;

public interface DialogItem {
}
