/*
 * Static string helpers; format uses Locale.US, so numbers print the same under any default
 * locale.
 */
package qnet;

import java.util.Locale;

public final class StringUtil {
    private StringUtil() {
    }

    public static StringBuilder builderOf(String start) {
        return new StringBuilder(start);
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }
}
