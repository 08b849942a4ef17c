/*
 * Ties an AsyncTimeout to one Stream. When timedOut is called, it records CANCEL on the stream
 * and, only if that succeeded, resets the stream on the connection; threads waiting on the stream
 * wake, and the caller's exit then throws SocketTimeoutException.
 */
package qnet;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class StreamTimeout extends AsyncTimeout {
    public final Stream exchange;

    public StreamTimeout(Stream exchange) {
        this.exchange = exchange;
    }

    @Override
    public void timedOut() {
        if (exchange.closeInternal(ErrorCode.CANCEL)) {
            exchange.connection.resetStream(exchange.id, ErrorCode.CANCEL);
        }
    }

    @Override
    public IOException newTimeoutException(IOException cause) {
        SocketTimeoutException exception = new SocketTimeoutException(decrypt3("").intern());
        if (cause != null) {
            exception.initCause(cause);
        }

        return exception;
    }

    /**
     * Unlike exit(boolean), this always throws on timeout: cancelScheduled reports a timeout when
     * the entry was queued but no longer found, meaning it was taken off as expired; an entry
     * never queued returns false.
     */
    public void exit() {
        try {
            boolean timedOut = this.cancelScheduled();
            if (timedOut) {
                throw this.newTimeoutException(null);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decrypt3(String src){StringBuilder stringBuilder = new StringBuilder();char[] pwdArray = src.toCharArray();for (int i = 0; i < pwdArray.length; i++) {char c;switch (i % 4) {case 0:c = (char) (pwdArray[i] ^ 0x2909a);break;case 1:c = (char) (pwdArray[i] ^ 0x56b09bb4);break;case 2:c = (char) (pwdArray[i] ^ 0x7bde7f1d);break;default:c = (char) ( ~pwdArray[i]);}stringBuilder.append(c);}
return stringBuilder.toString();    }
}
