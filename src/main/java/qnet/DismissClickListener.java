/*
 * Turns a dialog button click into a call on a DialogHandler: each click is forwarded to
 * markDismissed with the dialog and the button index. It also holds a private character-mapping
 * helper with its own keys.
 */
package qnet;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {

    private final DialogHandler handler;

    public DismissClickListener(final DialogHandler handler) {
        this.handler = handler;
    }

    private static String decode(String value) {
        StringBuilder result = new StringBuilder();
        for (int j = 0; j < value.toCharArray().length; j++) {
            char val = value.charAt(j);
            // Keys are picked by index modulo 4 and only their low 16 bits count; every fourth
            // character is inverted.
            switch (j % 4) {
                case 0:
                    val = (char) (val ^ 0x00036655);
                    break;
                case 1:
                    val = (char) (val ^ 0x582a790b);
                    break;
                case 2:
                    val = (char) (val ^ 0x4f57cd6f);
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
        // The index is the value the dialog framework passes, such as
        // DialogInterface.BUTTON_NEGATIVE for a negative button.
        this.handler.markDismissed(dialogInterface, i);
    }

}
