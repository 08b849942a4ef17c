package qnet;

import java.nio.charset.StandardCharsets;

/** HTTP/2 constants and helpers shared by the frame writer. */
public final class Http2Support {
    /** The client connection preface (RFC 7540 section 3.5). */
    public static final Buffer CONNECTION_PREFACE =
            new Buffer().write("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.US_ASCII));

    private static final String[] FRAME_NAMES = {
            "DATA", "HEADERS", "PRIORITY", "RST_STREAM", "SETTINGS",
            "PUSH_PROMISE", "PING", "GOAWAY", "WINDOW_UPDATE", "CONTINUATION"
    };

    private Http2Support() {
    }

    /** Always throws an {@link IllegalArgumentException} with the formatted message. */
    public static IllegalArgumentException illegalArgument(String format, Object... args) {
        throw new IllegalArgumentException(StringUtil.format(format, args));
    }

    /** One log line for a frame: direction, stream id, length, type and flags. */
    public static String frameLog(boolean inbound, int streamId, int length, byte type, byte flags) {
        String name = type < FRAME_NAMES.length ? FRAME_NAMES[type] : StringUtil.format("0x%02x", type);
        return StringUtil.format("%s 0x%08x %5d %-13s 0x%02x", inbound ? "<<" : ">>", streamId, length, name, flags & 0xff);
    }
}
