package qnet;

import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.internal.http2.Header;

/**
 * Writes header blocks in HPACK (RFC 7541) as literal fields without indexing, so the
 * dynamic table is never filled; table size updates are emitted when the peer's setting changed.
 */
public final class HeaderEncoder {
    public final Buffer out;

    public int headerTableSizeSetting = 4096;
    public int smallestHeaderTableSizeSetting = Integer.MAX_VALUE;
    public boolean emitDynamicTableSizeUpdate;
    public int dynamicTableByteCount;

    public HeaderEncoder(Buffer out) {
        this.out = out;
    }

    public void clearDynamicTable() {
        dynamicTableByteCount = 0;
    }

    public void evictToRecoverBytes(int bytesToRecover) {
        dynamicTableByteCount = Math.max(0, dynamicTableByteCount - bytesToRecover);
    }

    public void writeHeaders(List<Header> headerBlock) {
        if (emitDynamicTableSizeUpdate) {
            if (smallestHeaderTableSizeSetting < headerTableSizeSetting) {
                writeInt(smallestHeaderTableSizeSetting, 0x1f, 0x20);
            }
            emitDynamicTableSizeUpdate = false;
            smallestHeaderTableSizeSetting = Integer.MAX_VALUE;
            writeInt(headerTableSizeSetting, 0x1f, 0x20);
        }
        for (Header header : headerBlock) {
            out.writeByte(0x00); // literal header field without indexing, new name
            writeString(header.name.utf8());
            writeString(header.value.utf8());
        }
    }

    private void writeString(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeInt(bytes.length, 0x7f, 0); // no Huffman coding
        out.write(bytes);
    }

    /** HPACK integer with an N-bit prefix (RFC 7541 5.1). */
    private void writeInt(int value, int prefixMask, int bits) {
        if (value < prefixMask) {
            out.writeByte(bits | value);
            return;
        }
        out.writeByte(bits | prefixMask);
        value -= prefixMask;
        while (value >= 0x80) {
            out.writeByte((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }
}
