package arm;

/** An application protocol. */
public enum Protocol {
}
