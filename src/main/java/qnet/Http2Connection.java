/*
 * Holds one HTTP/2 connection's role, its local and peer settings, and its open streams keyed by
 * stream id.
 */
package qnet;

import java.util.HashMap;
import java.util.Map;

/** An HTTP/2 connection: its settings, frame writer and open streams. */
public final class Http2Connection {
    public final boolean client;
    public final FrameWriter frameWriter;
    public final Settings localSettings = new Settings();
    public final Settings peerSettings = new Settings();
    public final Map<Integer, Stream> streams = new HashMap<>();

    public Http2Connection(boolean client, FrameWriter frameWriter) {
        this.client = client;
        this.frameWriter = frameWriter;
    }

    public synchronized Stream removeStream(int streamId) {
        Stream stream = streams.remove(streamId);
        // Wakes any threads waiting on this connection's monitor after the map changes.
        notifyAll();
        return stream;
    }

    /**
     * Only sends RST_STREAM through the frame writer; the stream stays in the map until
     * removeStream is called.
     */
    public void resetStream(int streamId, ErrorCode errorCode) {
        frameWriter.rstStream(streamId, errorCode);
    }
}
