/*
 * Holds a CSRF token and a session ID as plain mutable fields. Only the session ID decides whether
 * a login cookie exists, and the login cookie string is the session ID itself.
 */
package com.tencent.qnet.ui.login.model;

public class CookieInfo {

    private String csrfToken;

    private String sessionId;

    public CookieInfo() {
    }

    public String getCsrfToken() {
        return csrfToken;
    }

    public void setCsrfToken(String csrfToken) {
        this.csrfToken = csrfToken;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    /**
     * True only when sessionId is non-null and non-empty; csrfToken is never consulted.
     */
    public boolean hasCookie(){
        if(sessionId!=null && !sessionId.equals("")){
            return true;
        } else {
            return false;
        }
    }
    /**
     * Never returns null. A null session ID gives an empty string; otherwise the session ID is
     * returned as it is, with nothing added.
     */
    public String getLoginCookie(){
        String loginCookie="";
        if(sessionId!=null){
            loginCookie=this.sessionId;
        }
        return loginCookie;
    }
}
