package arm;

/** State saved for later restore. */
public interface SavedState {
}
