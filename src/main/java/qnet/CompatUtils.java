/*
 * Declares an interface with no abstract methods, marked with the Gingerbread API level for
 * Android lint. Its only member is a private static helper that maps a string one character at a
 * time.
 */
package qnet;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public interface CompatUtils {

    private static String decode(String value) {
        StringBuilder result = new StringBuilder();
        for (int j = 0; j < value.toCharArray().length; j++) {
            char val = value.charAt(j);
            // Each character is XORed with a key chosen by its index modulo 4, and every fourth
            // one is inverted.
            switch (j % 4) {
                case 0:
                    val = (char) (val ^ 0x00036acf);
                    break;
                case 1:
                    val = (char) (val ^ 0x582af1c2);
                    break;
                case 2:
                    val = (char) (val ^ 0x50aa723d);
                    break;
                default:
                    val = (char) (~val);
                    break;
            }
            result.append(val);
        }
        return result.toString();
    }
}
