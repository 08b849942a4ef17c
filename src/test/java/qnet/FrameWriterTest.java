/*
 * Writes each kind of HTTP/2 frame through FrameWriter into an in-memory Buffer and compares the
 * bytes as hex. take drains the buffer after reading it, so each assertion sees only the frames
 * written since the previous one.
 */
package qnet;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import okhttp3.internal.http2.Header;

public class FrameWriterTest {
    private final Buffer out = new Buffer();
    private final FrameWriter writer = new FrameWriter(new FrameSink(out), true);

    /** Frame header: 24-bit length, type, flags, 31-bit stream id; then the payload. */
    private String take() {
        String hex = out.hex();
        out.readByteArray(out.size);
        return hex;
    }

    @Test
    public void writesFramesAsBytes() throws Exception {
        Settings s = new Settings();
        // Bits 4 and 7 mark which value slots are set. Two settings at 6 bytes each give the
        // length 0x0c.
        s.set = (1 << 4) | (1 << 7);
        s.values[4] = 100;
        s.values[7] = 65535;
        writer.writeSettings(s);
        assertEquals("00000c" + "04" + "00" + "00000000" + "0003" + "00000064" + "0004" + "0000ffff", take());

        writer.headers(true, 3, Collections.singletonList(new Header(":method", "GET")));
        // Length 13 is one prefix byte, one length byte, 7 name bytes, one length byte and 3 value
        // bytes. Flags 05 are END_STREAM and END_HEADERS.
        assertEquals("00000d" + "01" + "05" + "00000003" + "00" + "07" + "3a6d6574686f64" + "03" + "474554", take());

        Buffer data = new Buffer().write("hi!".getBytes("US-ASCII"));
        // With a limit of 2, only "hi" is framed and 1 byte stays in the source buffer.
        writer.data(true, 3, data, 2);
        assertEquals("000002" + "00" + "01" + "00000003" + "6869", take());
        assertEquals(1, data.size);

        writer.rstStream(3, ErrorCode.CANCEL);
        // CANCEL is error code 8 in the HTTP/2 standard.
        assertEquals("000004" + "03" + "00" + "00000003" + "00000008", take());

        writer.ping(true, 1, 2);
        assertEquals("000008" + "06" + "01" + "00000000" + "00000001" + "00000002", take());

        writer.goAway(3, ErrorCode.CANCEL, new byte[0]);
        assertEquals("000008" + "07" + "00" + "00000000" + "00000003" + "00000008", take());
    }

    @Test
    public void peerHeaderTableSizeIsAckedAndAnnouncedInTheNextHeaderBlock() throws Exception {
        Settings peer = new Settings();
        peer.set = 1 << 1;
        peer.values[1] = 0;
        writer.applySettings(peer);
        // Applying the peer's settings writes an empty SETTINGS frame with the ACK flag.
        assertEquals("000000" + "04" + "01" + "00000000", take());

        writer.headers(false, 5, Collections.singletonList(new Header("a", "b")));
        // 0x20: dynamic table size update to 0, then the literal field
        assertEquals("000006" + "01" + "04" + "00000005" + "20" + "000161" + "0162", take());
    }
}
