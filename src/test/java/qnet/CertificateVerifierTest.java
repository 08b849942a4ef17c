/*
 * Parses a fixed self-signed certificate with the platform X.509 CertificateFactory and checks how
 * CertificateVerifier.INSTANCE matches host names against it.
 */
package qnet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class CertificateVerifierTest {
    /** Self-signed EC certificate, subject CN=t, SAN ip:127.0.0.1 (made once with keytool). */
    private static final String PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBQjCB6KADAgECAggTIa2b1yeFzjAKBggqhkjOPQQDAjAMMQowCAYDVQQDEwF0\n"
            + "MCAXDTI2MTIxNzE5MDYxMloYDzIxMjYxMTIzMTkwNjEyWjAMMQowCAYDVQQDEwF0\n"
            + "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE+kkvXQ6rAiql2IQjOstkVQpbHcyY\n"
            + "77WkW9JAFy/Wu9bfhRIMqFIXjfxf/pvbQVFEYwTypgv2y8HnvdCGL1rcO6MyMDAw\n"
            + "HQYDVR0OBBYEFNcovUVuCo1FJF593uftNb6V68dFMA8GA1UdEQQIMAaHBH8AAAEw\n"
            + "CgYIKoZIzj0EAwIDSQAwRgIhAL4VtCyOHIu5bxpC/jsdAHRZmBoTjHTarzhgqMwl\n"
            + "un6MAiEAyKzXyhgkFfCQVy0P1HWNMMD/Fw4KUtGESH9dHwDLVAA=\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void acceptsOnlyTheIpListedInSubjectAltNames() throws Exception {
        // The PEM text is pure ASCII, so US_ASCII gives the exact bytes that the factory decodes.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(PEM.getBytes(StandardCharsets.US_ASCII)));
        CertificateVerifier verifier = CertificateVerifier.INSTANCE;
        // IP hosts are compared exactly against the certificate's IP entry, so a neighbouring
        // address is refused.
        assertTrue(verifier.matchesCertificate("127.0.0.1", cert));
        assertFalse(verifier.matchesCertificate("127.0.0.2", cert));
        // no DNS names: the subject DN is parsed instead, and gives no match
        assertFalse(verifier.matchesCertificate("localhost", cert));
    }
}
