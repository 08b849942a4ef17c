package qnet;

public interface DialogManager {
    void showVerifyResult(Message2 result);
}
