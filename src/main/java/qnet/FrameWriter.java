/*
 * Serializes HTTP/2 frames onto a FrameSink. Most public writers first check closed, then emit a
 * 9-byte header through frameHeader followed by the payload, and several flush the sink
 * afterwards. The HeaderEncoder encodes header lists into hpackBuffer. From that buffer, headers
 * and pushPromise send a first frame and then CONTINUATION frames no larger than maxFrameSize.
 * applySettings folds a peer's SETTINGS into maxFrameSize and the encoder's dynamic table before
 * writing the acknowledgement. Most public methods lock this instance, and several rethrow checked
 * exceptions unchecked through sneakyThrow.
 */
package qnet;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.internal.http2.Header;

/** Writes HTTP/2 frames to a sink. */
public final class FrameWriter implements Closeable {
	/**
	 * Builds a string by changing each character according to its position mod 4: positions 0 to 2
	 * are XORed with their own constant, and position 3 is bitwise complemented.
	 */
	private static String decodeString(String key){
		StringBuilder sb = new StringBuilder();
		char[] chars = key.toCharArray();
		for(int i=0; i < chars.length; i++)
			switch(i % 4){
				default:
					sb.append((char) ~chars[i]);
					break;
				case 0:
					sb.append((char) (chars[i] ^ 0x3e39d));;
					break;
				case 1:
					sb.append((char) (chars[i] ^ 0x5855a927));
					break;
				case 2:
					sb.append((char) (chars[i] ^ 0x42d5ea77));
					break;
			}
		return sb.toString();
	}

	/**
	 * frameHeader logs every frame header at FINE level through this logger, which is named after
	 * Http2Support's class.
	 */
	public static final Logger logger = Logger.getLogger(Http2Support.class.getName());

	/**
	 * hpackWriter accumulates encoded header blocks here. headers and pushPromise then write
	 * exactly the encoded byte count from it to the sink, across one or more frames.
	 */
	public final Buffer hpackBuffer;
	public final FrameSink sink;
	public final boolean client;
	public final HeaderEncoder hpackWriter;

	/**
	 * Largest payload length frameHeader accepts. It starts at 16384, and within this class only
	 * applySettings changes it.
	 */
	public int maxFrameSize;
	/**
	 * close sets this flag. Once it is true, most writers throw IOException before writing
	 * anything.
	 */
	public boolean closed;

	public FrameWriter(FrameSink sink, boolean client) {
		this.sink = sink;
		this.client = client;

		this.hpackBuffer = new Buffer();
		this.hpackWriter = new HeaderEncoder(hpackBuffer);
		this.maxFrameSize = 16384;
	}

	/**
	 * Applies the peer's frame size and header table size to outgoing state, then acknowledges.
	 * For example, a 65536-byte table announcement is clamped to 16384, and the encoder is told to
	 * emit a table size update.
	 */
	public synchronized void applySettings(Settings peerSettings)  {
		try {
			if (closed) throw new IOException(decodeString("").intern());

			// Bit 5 carries the peer's maximum frame size.
			maxFrameSize = (peerSettings.set & 0x20) != 0 ? peerSettings.values[5] : maxFrameSize;

			// Bit 1 carries the peer's header table size.
			int tableSize = (peerSettings.set & 2) != 0 ? peerSettings.values[1] : -1;
			if (tableSize != -1) {
				int effectiveSize = Math.min(tableSize, 16384);
				int currentSize = hpackWriter.headerTableSizeSetting;
				if (currentSize != effectiveSize) {
					// Records the smallest size announced, so a shrink followed by a regrow still
					// leaves the lowest value on record. Growing never lowers it.
					if (effectiveSize < currentSize) {
						hpackWriter.smallestHeaderTableSizeSetting =
								Math.min(hpackWriter.smallestHeaderTableSizeSetting, effectiveSize);
					}
					hpackWriter.emitDynamicTableSizeUpdate = true;
					hpackWriter.headerTableSizeSetting = effectiveSize;
					int byteCount = hpackWriter.dynamicTableByteCount;
					// Entries beyond the new limit must go. With 5000 bytes held and a 4096 limit,
					// 904 bytes are evicted, while a limit of 0 empties the table.
					if (effectiveSize < byteCount) {
						if (effectiveSize == 0) {
							hpackWriter.clearDynamicTable();
						} else {
							hpackWriter.evictToRecoverBytes(byteCount - effectiveSize);
						}
					}
				}
			}

			// Empty SETTINGS frame (type 4) on stream 0 with flag 1, the ACK, flushed so the peer
			// receives it without waiting for later writes.
			frameHeader(0, 0, (byte) 4, (byte) 1);
			sink.flush();
		} catch (Throwable thrown) {
			// Any failure, including the IOException from the closed check, is rethrown unchanged
			// without a throws clause.
			throw sneakyThrow(thrown);
		}
	}

	public synchronized void writeSettings(Settings settings) throws IOException {
		if (closed) throw new IOException(decodeString("").intern());
		// Each setting takes a 2-byte id plus a 4-byte value, so three bits set in settings.set
		// give an 18-byte payload.
		int length = 6 * Integer.bitCount(settings.set);
		frameHeader(0, length, (byte) 4, (byte) 0);
		// Ids 0 to 9 are scanned in order. Only those whose bit is set are written, each with its
		// value from values[i].
		for (int i = 0; i < 10; i++) {
			if (((1 << i) & settings.set) != 0) {
				int id = i;
				// Ids 4 and 7 go on the wire as 3 and 4.
				if (id == 4) id = 3;
				else if (id == Settings.INITIAL_WINDOW_SIZE) id = 4;
				sink.writeShort(id);
				sink.writeInt(settings.values[i]);
			}
		}
		sink.flush();
	}

	public synchronized void data(
			boolean outFinished, int streamId,  Buffer source, int byteCount) throws IOException {
		if (closed) throw new IOException(decodeString("").intern());

		byte flags = 0;
		// Flag 1 is END_STREAM and marks this as the stream's last DATA frame.
		if (outFinished) flags |= 1;

		frameHeader(streamId, byteCount, (byte) 0, flags);
		// A zero byteCount still sends a header-only frame, and source is not touched. Unlike most
		// writers, this method does not flush the sink.
		if (byteCount > 0) sink.write(source, byteCount);
	}

	public void frameHeader(int streamId, int length, byte type, byte flags) {
		if (logger.isLoggable(Level.FINE)) logger.fine(Http2Support.frameLog(false, streamId, length, type, flags));
		// Oversized payloads are rejected before any byte is written; for example, 16385 bytes
		// under the 16384 default.
		if (length > maxFrameSize) {
			// always throws
			Http2Support.illegalArgument(decodeString("").intern(), maxFrameSize, length);
		}
		// The top bit of a stream id is reserved, so any negative id is refused.
		if ((0x80000000 & streamId) != 0) Http2Support.illegalArgument(decodeString("").intern(), streamId);
		// 24-bit length, then type, flags and the 31-bit stream id.
		sink.writeByte((length >>> 16) & 0xff);
		// Example: length 16384 (0x004000) goes out as the bytes 0x00, 0x40, 0x00.
		sink.writeByte((length >>> 8) & 0xff);
		sink.writeByte((length) & 0xff);
		sink.writeByte(type & 0xff);
		sink.writeByte(flags & 0xff);
		sink.writeInt(streamId & 0x7fffffff);
	}

	/**
	 * Takes no lock of its own; synReply calls it while holding this writer's lock.
	 */
	public void headers(boolean outFinished, int streamId, List<Header> headerBlock)
			throws IOException {
		if (closed) throw new IOException(decodeString("").intern());
		hpackWriter.writeHeaders(headerBlock);

		long byteCount = hpackBuffer.size;
		int length = (int) Math.min(maxFrameSize, byteCount);
		byte type = 1;
		// Flag 4 is END_HEADERS and is set only when the whole block fits here. A 40000-byte block
		// under a 16384 limit sends 16384 bytes in this frame, without the flag.
		byte flags = byteCount == length ? (byte) 4 : (byte) 0;
		if (outFinished) flags |= 1;
		frameHeader(streamId, length, type, flags);
		sink.write(hpackBuffer, length);

		// Continuing that example, the remaining 23616 bytes follow as CONTINUATION frames of
		// 16384 and then 7232 bytes.
		if (byteCount > length) writeContinuationFrames(streamId, byteCount - length);
	}

	/**
	 * Sends byteCount more bytes of hpackBuffer in CONTINUATION frames (type 9) of at most
	 * maxFrameSize each, setting END_HEADERS only on the last. A byteCount of 0 writes nothing.
	 */
	public final void writeContinuationFrames(int streamId, long byteCount)  {
		while (byteCount > 0) {
			int length = (int) Math.min(maxFrameSize, byteCount);
			byteCount -= length;
			frameHeader(streamId, length, (byte) 9, byteCount == 0 ? (byte) 4 : (byte) 0);
			sink.write(hpackBuffer, length);
		}
	}

	/**
	 * Writes RST_STREAM (type 3) carrying the 4-byte error code, then flushes.
	 */
	public synchronized void rstStream(int streamId, ErrorCode errorCode)  {
		try {
			if (closed) throw new IOException(decodeString("").intern());
			// Codes whose httpCode is -1 are refused before anything is written.
			if (errorCode.httpCode == -1) throw new IllegalArgumentException();

			int length = 4;
			frameHeader(streamId, length, (byte) 3, (byte) 0);
			sink.writeInt(errorCode.httpCode);
			sink.flush();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Inform peer that an additional {@code unacknowledgedBytesRead} have been read from the
	 * stream.
	 */
	public void windowUpdate(int streamId, long unacknowledgedBytesRead)  {
		try {
			synchronized (this) {
				if (closed) throw new IOException(decodeString("").intern());
				// The increment must lie in 1 to 2^31-1, the range of a 31-bit window increment.
				// Zero and larger values are refused.
				if (unacknowledgedBytesRead == 0 || unacknowledgedBytesRead > 0x7fffffffL) {
					// always throws
					Http2Support.illegalArgument(
							decodeString("").intern(),  unacknowledgedBytesRead);
				}
				int length = 4;
				frameHeader(streamId, length, (byte) 8, (byte) 0);
				// The range check above makes this narrowing cast lossless.
				sink.writeInt((int) unacknowledgedBytesRead);
				sink.flush();
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public synchronized void ping(boolean ack, int payload1, int payload2)
			throws IOException {
		if (closed) throw new IOException(decodeString("").intern());
		int length = 8;
		// PING is type 6 with an 8-byte payload split into two ints; ack sets flag 1 to mark a
		// reply.
		frameHeader(0, length, (byte) 6, ack ? (byte) 1 : (byte) 0);
		sink.writeInt(payload1);
		sink.writeInt(payload2);
		sink.flush();
	}

	public void goAway(int lastGoodStreamId, ErrorCode errorCode, byte[] debugData)
			 {
		try {
			synchronized (this) {
				if (closed) throw new IOException(decodeString("").intern());
				if (errorCode.httpCode == -1) {
					// always throws
					Http2Support.illegalArgument(decodeString("").intern());
				}

				// Eight bytes of last stream id and error code come before the debug data. For
				// example, 10 debug bytes give length 18, which frameHeader still checks against
				// maxFrameSize.
				int length = 8 + debugData.length;
				frameHeader(0, length, (byte) 7, (byte) 0);
				sink.writeInt(lastGoodStreamId);
				sink.writeInt(errorCode.httpCode);
				// Empty debug data adds nothing after the error code.
				if (debugData.length > 0) {
					sink.write(debugData);
				}
				sink.flush();
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public synchronized void pushPromise(int streamId, int promisedStreamId, List<Header> headerBlock)
			 {
		try {
			if (closed) throw new IOException(decodeString("").intern());
			hpackWriter.writeHeaders(headerBlock);

			long byteCount = hpackBuffer.size;
			// Four bytes of this frame hold the promised stream id, so the header block's share is
			// capped at maxFrameSize - 4, which is 16380 bytes under the default.
			int length = (int) Math.min(this.maxFrameSize - 4, byteCount);
			byte type = 5;
			byte flags = byteCount == length ? (byte) 4 : (byte) 0;
			frameHeader(streamId, length + 4, type, flags);
			// The reserved top bit is cleared here rather than rejected.
			sink.writeInt(promisedStreamId & 0x7fffffff);
			sink.write(hpackBuffer, length);

			// CONTINUATION frames carry no promised id, so they use the full maxFrameSize.
			if (byteCount > length) writeContinuationFrames(streamId, byteCount - length);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public synchronized void connectionPreface() throws IOException {
		if (closed) throw new IOException(decodeString("").intern());
		if (!client) return; // Nothing to write; servers don't send connection headers!
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(StringUtil.format(
					decodeString("").intern(), Http2Support.CONNECTION_PREFACE.hex()));
		}
		// The preface bytes are written raw, with no frame header.
		sink.write(Http2Support.CONNECTION_PREFACE.toByteArray());
		sink.flush();
	}

	public synchronized void flush()  {
		try {
			if (closed) throw new IOException(decodeString("").intern());
			sink.flush();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Holds the lock across the closed check and the whole headers write, including any
	 * CONTINUATION frames.
	 */
	public synchronized void synReply(boolean outFinished, int streamId, List headerBlock) {
		try {
			if (closed) throw new IOException(decodeString("").intern());
			headers(outFinished, streamId, headerBlock);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override public synchronized void close()  {
		// closed is set before the sink is closed, so later calls to most writers fail with
		// IOException instead of writing to a closed sink.
		closed = true;
		sink.close();
	}

	/** Rethrows any throwable, checked or not, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable propagates as it is. The
		// RuntimeException return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
