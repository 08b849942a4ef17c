/*
 * Tracks one HTTP/2 stream on an Http2Connection: its id, received headers, error code, and the
 * source and sink halves with their own finished and closed flags. The stream's monitor guards
 * this state; methods change it under the lock, call notifyAll so threads blocked in takeHeaders
 * wake, and only after releasing the lock ask the connection to remove the stream. Peer events
 * arrive through receiveHeaders, receiveFin and receiveRstStream, while sendRst and closeIfIdle
 * end the stream from this side. Two StreamTimeout objects tied to this stream bound the waits.
 */
package qnet;

import okhttp3.internal.http2.Header;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

public final class Stream {

    public long unacknowledgedBytes = 0;

    public final int id;
    public final Http2Connection connection;
    public final StreamTimeout readTimeout;
    public final StreamTimeout writeTimeout;
    /**
     * Null while the stream is usable; the methods here set it only when it is still null, so the
     * first recorded code is kept.
     */
    public ErrorCode errorCode = null;
    /**
     * Null until a header block arrives and again after takeHeaders hands it over.
     */
    public List<Header> headers;
    public final StreamSource source;
    public final StreamSink sink;

    /** Write window size, initialized from the connection's peer settings. */
    public long writeWindowSize;
    public boolean receivedHeaders;

    /**
     * The headers argument is only null-checked, not stored, so the headers field stays null until
     * receiveHeaders runs.
     */
    public Stream(int id, Http2Connection connection, boolean outFinished,
                     boolean inFinished, List headers) {
        readTimeout = new StreamTimeout(this);
        writeTimeout = new StreamTimeout(this);

        if (connection == null) {
            throw new NullPointerException(decrypt("").intern());
        }
        if (headers == null) {
            throw new NullPointerException(decrypt("").intern());
        }
        this.id = id;
        this.connection = connection;
        // The outgoing window follows the peer's settings and the incoming buffer the local ones,
        // since in HTTP/2 each side limits what the other may send.
        this.writeWindowSize = connection.peerSettings.initialWindowSize();
        this.source = new StreamSource(this, connection.localSettings.initialWindowSize());
        this.sink = new StreamSink(this);
        this.source.finished = inFinished;
        this.sink.finished = outFinished;
    }

    /**
     * The RST frame is written only when closeInternal recorded the code; a stream already in
     * error or finished both ways gets none.
     */
    public void sendRst(ErrorCode errorCode) {
        if (closeInternal(errorCode)) {
            connection.frameWriter.rstStream(id, errorCode);
        }
    }

    /**
     * Returns the sink to write data to this stream.
     *
     * @throws IllegalStateException if no headers were received and this
     *     stream was not locally initiated.
     */
    public Sink getSink() {
        synchronized (this) {
            // A peer-initiated stream may not write until its headers arrive; a locally initiated
            // one may write at once.
            if (!receivedHeaders && !isLocallyInitiated()) {
                throw new IllegalStateException(decrypt("").intern());
            }
        }

        return sink;
    }

    /** Records {@code errorCode} if no error code is set yet and wakes up waiters. */
    public synchronized void receiveRstStream(ErrorCode errorCode) {
        if (this.errorCode == null) {
            this.errorCode = errorCode;
            notifyAll();
        }
    }

    /**
     * Records {@code errorCode} unless the stream already has one or is
     * finished in both directions. Returns true if it was recorded.
     */
    public final boolean closeInternal(ErrorCode errorCode) {
        synchronized (this) {
            if (this.errorCode != null) {
                return false;
            }
            if (this.source.finished && sink.finished) {
                return false;
            }
            this.errorCode = errorCode;
            notifyAll();
        }
        connection.removeStream(this.id);
        return true;
    }

    public boolean isLocallyInitiated() {
        // Client streams have odd ids: id 3 gives 3 & 1 = 1, so it is local on a client
        // connection; id 2 gives 0, local only on a server.
        boolean streamIsClient = (id & 1) == 1;
        return connection.client == streamIsClient;
    }

    /**
     * A stream with no headers yet stays in flight even when both halves are done; an error code
     * ends it at once.
     */
    public synchronized boolean isInFlight() {
        if (errorCode != null) {
            return false;
        }
        if ((source.finished || source.closed)
                && (sink.finished || sink.closed)
                && receivedHeaders) {
            return false;
        }

        return true;
    }

    /**
     * Only a first block can end the stream, since open stays true on the append path; after
     * takeHeaders clears the list, a new block counts as first again.
     */
    public void receiveHeaders(List<Header> headers) {
        boolean open;
        synchronized (this) {
            open = true;
            receivedHeaders = true;
            if (this.headers == null) {
                this.headers = headers;
                open = isInFlight();
                notifyAll();
            } else {
                List<Header> newHeaders = new ArrayList<>();
                newHeaders.addAll(this.headers);
                newHeaders.add(null); // null separates the two header blocks.
                newHeaders.addAll(headers);
                this.headers = newHeaders;
            }
        }
        if (!open) {
            connection.removeStream(id);
        }
    }

    /**
     * Waits on this stream's monitor; the caller must hold it.
     */
    public void waitForData() {
        try {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the stream's headers, blocking if they have not been received
     * yet.
     */
    public synchronized List<Header> takeHeaders() throws StreamResetException {
        // Only the side that opened the stream waits here for the peer's headers.
        if (!isLocallyInitiated()) {
            throw new IllegalStateException(decrypt("").intern());
        }

        // If the read timeout fires, timedOut sets CANCEL and notifies, which ends the loop, and
        // exit then throws SocketTimeoutException.
        readTimeout.enter();
        try {
            while (headers == null && errorCode == null) waitForData();
        } finally {
            readTimeout.exit();
        }

        // Headers win over an error: when both are set they are returned and cleared, so the next
        // call waits for a new block.
        if (headers != null) {
            List<Header> result = headers;
            headers = null;
            return result;
        }

        throw new StreamResetException(errorCode);
    }

    /**
     * Finishing the incoming half may leave the stream no longer in flight; it is then removed
     * after the lock is released.
     */
    public void receiveFin() {
        boolean open;
        synchronized (this) {
            this.source.finished = true;
            open = isInFlight();
            notifyAll();
        }
        if (!open) {
            connection.removeStream(id);
        }
    }

    /**
     * Checks run in order closed, finished, reset, so a closed sink reports that even when an
     * error code is also set.
     */
    public void verifyOpen() {
        try {
            if (sink.closed) {
                throw new IOException(decrypt("").intern());
            } else if (sink.finished) {
                throw new IOException(decrypt("").intern());
            } else if (errorCode != null) {
                throw new StreamResetException(errorCode);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * If the reader closed its half before the peer finished and the write half is done, the
     * stream is reset with CANCEL so the peer stops sending; otherwise a stream no longer in
     * flight is just removed.
     */
    public void closeIfIdle() {
        boolean open;
        boolean removeStream;
        synchronized (this) {
            removeStream = !this.source.finished && this.source.closed && (sink.finished || sink.closed);
            open = this.isInFlight();
        }
        if (removeStream) {
            this.sendRst(ErrorCode.CANCEL);
        } else if (!open) {
            this.connection.removeStream(this.id);
        }
    }

    /**
     * The generic cast lets a checked exception pass without a throws clause; the return type only
     * lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decrypt(String src){StringBuilder stringBuilder = new StringBuilder();char[] pwdArray = src.toCharArray();for (int i = 0; i < pwdArray.length; i++) {char c;switch (i % 4) {case 0:c = (char) (pwdArray[i] ^ 0x49cd5);break;case 1:c = (char) (pwdArray[i] ^ 0x59c30d37);break;case 2:c = (char) (pwdArray[i] ^ 0x46643f66);break;default:c = (char) ( ~pwdArray[i]);}stringBuilder.append(c);}
return stringBuilder.toString();    }
}
