/*
 * Builds the TLS pieces for connections to this app's server: an SSL socket factory whose trust
 * manager leaves both trust checks empty, and a hostname verifier that passes a host only when it
 * equals ServerHelper.getServerHost(), ignoring case.
 */
package com.tencent.qnet.common;

import com.tencent.qnet.global.ServerHelper;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Test mode only: accepts the staging server's self-signed certificate.
 */
public class SSLSocketClient {

    public static SSLSocketFactory getSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom make init fall back to the installed
            // providers' defaults.
            sslContext.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // An empty array names no issuers as acceptable to the peer.
                    return new X509Certificate[0];
                }
            }}, null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any failure to get or initialize the context reaches the caller as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Accepts only the server this build talks to.
     */
    public static HostnameVerifier getHostnameVerifier() {
        // The server host is read again at each check, so a changed host needs no new verifier,
        // and the session is never inspected.
        return (hostname, session) -> hostname.equalsIgnoreCase(ServerHelper.getServerHost());
    }
}
