/*
 * Checks the app's AES-128-ECB helpers and that the collector server accepts requests signed over
 * their encrypted body and refuses mismatched or malformed ones. setUp starts the collector and
 * sets the app version to "1.0", the same value the hand-built request sends in its app-version
 * header. The private post helper builds the request by hand so the signed body can differ from
 * the body written, which HttpProcessor.httpPost cannot do. Results are read as HTTP status codes
 * from httpPost and post, and as the "state" and "data" entries of the map httpGet returns.
 */
package com.tencent.qnet.encrypt;

import com.tencent.qnet.common.HttpProcessor;
import com.tencent.qnet.common.SSLSocketClient;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetGlobalDefine.QNET_HTTP_RESP_TYPE;
import com.tencent.qnet.global.ServerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import collector.CollectorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** CommonEncryption's AES and the signed, encrypted POST the collector checks. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    @Before
    public void setUp() throws Exception {
        CollectorServer.ensureStarted();
        GlobalSettings.getInstance().appVersion = "1.0";
    }

    @Test
    public void aesRoundTripWithAGeneratedKey() {
        byte[] key = CommonEncryption.generate128BitsKey();
        // The random salt is put in front as the request bodies do, and the JSON carries non-ASCII
        // text so the round trip covers multi-byte characters.
        String text = CustomEncryption.getRandom20bytesSalt() + "{\"profileName\":\"弱网 3G\"}";
        String sealed = CommonEncryption.aes128EcbEncrypt(key, text);
        assertEquals(text, CommonEncryption.aes128EcbDecrypt(key, sealed));
        // Decrypting with a key other than the one used to encrypt yields null rather than garbage
        // or an exception.
        assertNull(CommonEncryption.aes128EcbDecrypt("0123456789abcdef".getBytes(),
                CommonEncryption.aes128EcbEncrypt("fedcba9876543210".getBytes(), "x")));
    }

    /** Posts an AES body the way HttpProcessor.httpPost does, signed over signedBody. */
    private static int post(String json, String signedBody) throws Exception {
        String body = CommonEncryption.aes128EcbEncrypt(CustomEncryption.getAESKey(),
                CustomEncryption.getRandom20bytesSalt() + json);
        String ts = String.valueOf(System.currentTimeMillis());
        HttpsURLConnection c = (HttpsURLConnection) new URL(ServerHelper.getServerUrlPrefix() + "login").openConnection();
        c.setSSLSocketFactory(SSLSocketClient.getSSLSocketFactory());
        c.setHostnameVerifier(SSLSocketClient.getHostnameVerifier());
        c.setRequestMethod("POST");
        c.setRequestProperty("app-version", "1.0");
        c.setRequestProperty("ts", ts);
        // The enc-info signature covers ts, the version and a body; passing signedBody signs a
        // different text than the one written, which the collector answers with 403.
        c.setRequestProperty("enc-info", CustomEncryption.createEncInfoSign(ts, "1.0",
                signedBody == null ? body : signedBody));
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes());
        }
        return c.getResponseCode();
    }

    @Test
    public void collectorTakesSignedPostsAndRefusesBadOnes() throws Exception {
        String json = "{\"rtx\":\"enc-test\"}";
        assertEquals(200, HttpProcessor.httpPost(ServerHelper.getServerUrlPrefix() + "login", json));
        assertEquals(200, post(json, null));
        assertEquals(403, post(json, "another body"));
        // A body that is not JSON is refused with 400, apart from the 403 for a bad signature.
        assertEquals(400, HttpProcessor.httpPost(ServerHelper.getServerUrlPrefix() + "login", "not json"));
    }

    @Test
    public void getReportsAnErrorStatusAsAFailure() {
        assertEquals(QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS.toString(),
                HttpProcessor.httpGet(ServerHelper.getServerUrlPrefix() + "getVersion").get("state"));
        Map<String, String> missing = HttpProcessor.httpGet(ServerHelper.getServerUrlPrefix() + "getreleaselog?version=0.0");
        // An error status is reported as HTTP_RESP_UNDEFINED, with the server's error body kept
        // under "data".
        assertEquals(QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED.toString(), missing.get("state"));
        assertEquals("{\"error\":\"no release notes for version 0.0\"}", missing.get("data"));
    }
}
