/*
 * Forwards a callback id straight to its target's onCallback method.
 */
package qnet;

public final class CallbackDispatcher {
    private CallbackDispatcher() {
    }

    public static void dispatch(CallbackTarget target, int id) {
        target.onCallback(id);
    }
}
