package qnet;

import java.util.Arrays;

/** A growable byte buffer: bytes are appended at the end and read from the front. */
public final class Buffer {
    private byte[] data = new byte[64];
    private int pos;

    /** Number of readable bytes. */
    public long size;

    public Buffer writeByte(int b) {
        require(1);
        data[pos + (int) size] = (byte) b;
        size++;
        return this;
    }

    public Buffer write(byte[] source, int offset, int byteCount) {
        require(byteCount);
        System.arraycopy(source, offset, data, pos + (int) size, byteCount);
        size += byteCount;
        return this;
    }

    public Buffer write(byte[] source) {
        return write(source, 0, source.length);
    }

    /** Removes and returns the first {@code byteCount} bytes. */
    public byte[] readByteArray(long byteCount) {
        if (byteCount < 0 || byteCount > size) throw new IllegalArgumentException("byteCount " + byteCount + " > size " + size);
        byte[] result = Arrays.copyOfRange(data, pos, pos + (int) byteCount);
        pos += (int) byteCount;
        size -= byteCount;
        return result;
    }

    /** Returns a copy of the readable bytes without consuming them. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(data, pos, pos + (int) size);
    }

    public String hex() {
        StringBuilder result = new StringBuilder();
        for (byte b : toByteArray()) result.append(String.format("%02x", b & 0xff));
        return result.toString();
    }

    private void require(int byteCount) {
        if (pos + size + byteCount <= data.length) return;
        byte[] grown = new byte[Math.max(data.length * 2, (int) size + byteCount)];
        System.arraycopy(data, pos, grown, 0, (int) size);
        data = grown;
        pos = 0;
    }
}
