package qnet;

/** A server response handed to {@link DialogManager#showVerifyResult}. */
public class Message {
}
