/*
 * Packages an Activity and an Exception into a Runnable that, when run, hands both to
 * PluginLoader.showError.
 */
package qnet;

import android.app.Activity;

public final class ExceptionRunnable implements Runnable {
    private final Activity activity;
    private final Exception error;

    public ExceptionRunnable(Activity activity, Exception error) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        // Both values are fixed at construction, so every run shows the same error for the same
        // activity.
        PluginLoader.showError(this.activity, this.error);
    }

    private static String decrypt(String src){StringBuilder stringBuilder = new StringBuilder();char[] pwdArray = src.toCharArray();for (int i = 0; i < pwdArray.length; i++) {char c;switch (i % 4) {case 0:c = (char) (pwdArray[i] ^ 0x2fa19);break;case 1:c = (char) (pwdArray[i] ^ 0x56d98521);break;case 2:c = (char) (pwdArray[i] ^ 0x142f0635);break;default:c = (char) ( ~pwdArray[i]);}stringBuilder.append(c);}
return stringBuilder.toString();    }
}
