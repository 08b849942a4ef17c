/*
 * Forwards a dialog click to DialogHandler.onExtraTapped together with the DialogItem fixed at
 * construction, so each listener tells the handler which entry it belongs to. A private helper
 * maps strings character by character.
 */
package qnet;

import android.content.DialogInterface;

public final class HostConfirmClickListener implements DialogInterface.OnClickListener {

    private final DialogHandler host;
    private final DialogItem item;

    public HostConfirmClickListener(final DialogHandler host, final DialogItem item) {
        this.host = host;
        this.item = item;
    }

    private static String decode(String value) {
        StringBuilder result = new StringBuilder();
        for (int j = 0; j < value.toCharArray().length; j++) {
            char val = value.charAt(j);
            // Same scheme as the other helpers: XOR with a key picked by index modulo 4, with
            // every fourth character inverted.
            switch (j % 4) {
                case 0:
                    val = (char) (val ^ 0x0002cd2f);
                    break;
                case 1:
                    val = (char) (val ^ 0x56ca97a9);
                    break;
                case 2:
                    val = (char) (val ^ 0xe08dc51f);
                    break;
                default:
                    val = (char) (~val);
                    break;
            }
            result.append(val);

        }
        return result.toString();
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i) {
        // The item goes first, followed by the dialog and the button or list index exactly as the
        // framework passed them.
        this.host.onExtraTapped(this.item, dialogInterface, i);
    }

}
