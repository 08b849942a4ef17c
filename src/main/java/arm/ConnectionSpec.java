package arm;

/** A TLS/cleartext connection configuration. */
public final class ConnectionSpec {
}
