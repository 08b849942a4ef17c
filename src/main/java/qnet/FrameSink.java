package qnet;

/** Writes bytes, shorts, ints and buffers into one {@link Buffer}, big-endian. */
public final class FrameSink {
    public final Buffer buffer;

    public FrameSink(Buffer buffer) {
        this.buffer = buffer;
    }

    public void writeByte(int b) {
        buffer.writeByte(b);
    }

    public void writeShort(int s) {
        buffer.writeByte(s >>> 8);
        buffer.writeByte(s);
    }

    public void writeInt(int i) {
        writeShort(i >>> 16);
        writeShort(i);
    }

    public void write(byte[] source) {
        buffer.write(source);
    }

    /** Moves {@code byteCount} bytes from the front of {@code source} into this sink. */
    public void write(Buffer source, long byteCount) {
        buffer.write(source.readByteArray(byteCount));
    }

    /** Everything is in the buffer already; nothing is held back. */
    public void flush() {
    }

    public void close() {
    }
}
