package com.tencent.qnet.ui.login.model;

/**
 * Outcome of a login request: on success the server's answer, otherwise the reason it failed.
 */
public class ConnInfo {

    private boolean success;

    private String result;

    public ConnInfo(boolean success, String result) {
        this.success = success;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResult() {
        return result;
    }
}
