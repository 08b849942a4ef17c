package qnet;

/** An HTTP/2 error code (RFC 7540 section 7). */
public enum ErrorCode {
    CANCEL(8);

    public final int httpCode;

    ErrorCode(int httpCode) {
        this.httpCode = httpCode;
    }
}
