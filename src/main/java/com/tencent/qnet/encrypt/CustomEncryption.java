package com.tencent.qnet.encrypt;

import com.tencent.qnet.common.HttpProcessor;

import java.security.SecureRandom;

/**
 * The secrets shared with the collection server: the AES-128 key of the POST bodies, the salt put
 * before them and the enc-info signature over ts, app-version and body.
 */
public class CustomEncryption {
    private static final String AES_KEY = "Qn3t#C0llect0r16";
    private static final String SIGN_SECRET = "qnet-collector-enc-info";
    private static final String SALT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * 20 characters, one byte each, which the server strips from the decrypted body.
     */
    public static String getRandom20bytesSalt() {
        StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < 20; i++) {
            sb.append(SALT_CHARS.charAt(random.nextInt(SALT_CHARS.length())));
        }
        return sb.toString();
    }

    public static byte[] getAESKey() {
        return AES_KEY.getBytes();
    }

    /**
     * md5 hex of ts + appVersion + body + the shared secret.
     */
    public static String createEncInfoSign(String ts, String appVersion, String body) {
        return HttpProcessor.md5Password(ts + appVersion + body + SIGN_SECRET);
    }
}
