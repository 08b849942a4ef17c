/*
 * Declares one method that shows a verification result Message.
 */
package qnet;

public interface DialogManager {
    void showVerifyResult(Message result);
}
