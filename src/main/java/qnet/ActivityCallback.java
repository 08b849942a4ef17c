/*
 * Adapts an Activity to the Callback interface: each accepted object is cast to Event and passed,
 * with the stored activity, to Navigator.handle.
 */
package qnet;

import android.app.Activity;

public final class ActivityCallback implements Callback {
    private final Activity activity;

    public ActivityCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object event) {
        // A non-Event argument fails the cast with ClassCastException before Navigator is reached.
        Navigator.handle(this.activity, (Event) event);
    }

    private static String decrypt(String src){StringBuilder stringBuilder = new StringBuilder();char[] pwdArray = src.toCharArray();for (int i = 0; i < pwdArray.length; i++) {char c;switch (i % 4) {case 0:c = (char) (pwdArray[i] ^ 0x39496);break;case 1:c = (char) (pwdArray[i] ^ 0x58397245);break;case 2:c = (char) (pwdArray[i] ^ 0xdb0535c0);break;default:c = (char) ( ~pwdArray[i]);}stringBuilder.append(c);}
return stringBuilder.toString();    }
}
