package arm;

/** Observes or rewrites calls. */
public interface Interceptor {
}
