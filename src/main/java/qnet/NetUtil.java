package qnet;

import java.util.regex.Pattern;

public final class NetUtil {
    /** Matches IPv4 literals and IPv6 literals (anything with a colon and only hex digits, colons, dots). */
    public static final Pattern IP_ADDRESS =
            Pattern.compile("(\\d{1,3}\\.){3}\\d{1,3}|[0-9a-fA-F]*:[0-9a-fA-F:.]*");

    private NetUtil() {
    }
}
