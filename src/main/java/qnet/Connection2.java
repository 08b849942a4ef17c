package qnet;

import java.util.HashMap;
import java.util.Map;

/** An HTTP/2 connection: its settings, frame writer and open streams. */
public final class Connection2 {
    public final boolean client;
    public final FrameWriter frameWriter;
    public final settings localSettings = new settings();
    public final settings peerSettings = new settings();
    public final Map<Integer, Stream> streams = new HashMap<>();

    public Connection2(boolean client, FrameWriter frameWriter) {
        this.client = client;
        this.frameWriter = frameWriter;
    }

    public synchronized Stream removeStream(int streamId) {
        Stream stream = streams.remove(streamId);
        notifyAll();
        return stream;
    }

    public void resetStream(int streamId, ErrorCode errorCode) {
        frameWriter.rstStream(streamId, errorCode);
    }
}
