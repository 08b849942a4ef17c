/*
 * Decides whether a host name or IP address belongs to a server's X.509 certificate, for use as a
 * HostnameVerifier during TLS. verify takes the first peer certificate from the session and hands
 * it to matchesCertificate. matchesCertificate compares IP-looking hosts with IP-address Subject
 * Alternative Names, and other hosts with DNS SANs through matchesWildcardHost. Only when the
 * certificate has no DNS SAN at all does it walk the subject distinguished name with a DnParser,
 * reading attribute values until a wanted attribute type is reached. getSubjectAltNames filters
 * the SAN list by its numeric tag and is shared by the matching code and getAllSubjectNames.
 */
package qnet;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

/**
 * Checks that a host matches the server certificate.
 * Checks by Subject Alternative Names in the server certificate and, when there are
 * no DNS names, by an attribute of the certificate's subject name.
 */
public final class CertificateVerifier implements HostnameVerifier {

    /**
     * Shared instance; the class has no instance fields, so one object can serve every
     * verification.
     */
    public static final CertificateVerifier INSTANCE = new CertificateVerifier();

    @Override
    public boolean verify(String host, SSLSession sslSession) {
        try {
            // getPeerCertificates throws SSLPeerUnverifiedException, a subclass of SSLException,
            // when the peer was not authenticated; the catch below turns that into a false result.
            Certificate[] certificates = sslSession.getPeerCertificates();
            // The peer's own certificate comes first in the array, ahead of any chain
            // certificates; the cast assumes an X.509 session.
            X509Certificate certificate = (X509Certificate)certificates[0];
            return this.matchesCertificate(host, certificate);
        } catch(SSLException e) { }
        return false;
    }

    public boolean matchesCertificate(String host, X509Certificate cert) {
        // Hosts matching the NetUtil IP pattern are compared only with IP-address SANs and never
        // fall back to the subject name.
        if (NetUtil.IP_ADDRESS.matcher(host).matches()) {
            for (String ip : getSubjectAltNames(cert, ALT_IPA_NAME)) {
                // The comparison is textual, so the same address written differently, for example
                // with leading zeros, does not match.
                if (host.equalsIgnoreCase(ip)) {
                    return true;
                }
            }
        } else {
            // A fixed locale keeps lower-casing independent of the device locale;
            // matchesWildcardHost lower-cases the certificate name the same way.
            host = host.toLowerCase(Locale.US);

            // the subject name is only checked if there's no DNS SAN
            boolean hasDns = false;
            for (String alt: getSubjectAltNames(cert, ALT_DNS_NAME)) {
                if (matchesWildcardHost(host, alt)) {
                    return true;
                }
                // Set only after a failed comparison, so the flag records that at least one DNS
                // SAN existed and the subject name must be ignored.
                hasDns = true;
            }
            if (!hasDns) {
                X500Principal principal = cert.getSubjectX500Principal();
                // The parser is reset by hand and given its own character array of parser.dn,
                // which the loops below rewrite in place as they unescape values.
                DnParser parser = new DnParser(principal);
                parser.pos = 0;
                parser.beg = 0;
                parser.end = 0;
                parser.cur = 0;
                parser.chars = parser.dn.toCharArray();
                // A null type sends control straight to the null result at the end of the labelled
                // block.
                String attributeType = parser.nextAttributeType();
                String subjectValue;
                // Only break search leaves the block with a found value; every other normal exit
                // falls through to the null assignment at its end.
                search: {
                    if (attributeType != null) {
                        while (true) {
                            int pos = parser.pos;
                            int length = parser.length;
                            // An attribute type with nothing after it ends the search without a
                            // value.
                            if (pos == length) {
                                break;
                            }
                            char first = parser.chars[pos];
                            // Message prefix for malformed values; each exception below appends
                            // the whole distinguished name to it.
                            String valueError = decode("").intern();
                            if (first == '"') {
                                // quoted value
                                pos++;
                                // For a quoted value, pos is the write index and parser.pos the
                                // read index, both starting just after the opening quote; copying
                                // characters down keeps the value contiguous from beg to end.
                                parser.pos = pos;
                                parser.beg = pos;
                                while (true) {
                                    parser.end = pos;
                                    int cursor = parser.pos;
                                    if (cursor == parser.length) {
                                        // A missing closing quote makes the name malformed.
                                        throw new IllegalStateException(StringUtil.builderOf(valueError).append(parser.dn).toString());
                                    }
                                    char[] chars = parser.chars;
                                    if (chars[cursor] == '"') {
                                        // Skips the closing quote and any spaces after it, leaving
                                        // parser.pos on the separator or at the end.
                                        do {
                                            cursor++;
                                            parser.pos = cursor;
                                        } while (cursor < parser.length && parser.chars[cursor] == ' ');
                                        subjectValue = new String(parser.chars, parser.beg, parser.end - parser.beg);
                                        break;
                                    }
                                    if (chars[cursor] == '\\') {
                                        // An escape sequence is written as the single character
                                        // readEscaped returns.
                                        chars[pos] = parser.readEscaped();
                                    } else {
                                        chars[pos] = chars[cursor];
                                    }
                                    parser.pos++;
                                    // The next write goes one past the last one, so after an
                                    // escape the write index falls behind the read index.
                                    pos = parser.end + 1;
                                }
                            } else if (first == '#') {
                                // hex encoded value
                                if (pos + 4 >= length) {
                                    // A hex value needs the '#' and at least four more characters.
                                    throw new IllegalStateException(StringUtil.builderOf(valueError).append(parser.dn).toString());
                                }
                                parser.beg = pos;
                                // Scans up to the next '+', ',', ';', space or the end,
                                // lower-casing hex letters in place.
                                while (true) {
                                    pos++;
                                    parser.pos = pos;
                                    if (pos != parser.length) {
                                        char[] chars = parser.chars;
                                        if (chars[pos] != '+' && chars[pos] != ',' && chars[pos] != ';') {
                                            if (chars[pos] == ' ') {
                                                // A space ends the hex digits; the spaces after it
                                                // are skipped and stay outside beg..end.
                                                parser.end = pos;
                                                do {
                                                    pos++;
                                                    parser.pos = pos;
                                                } while (pos < parser.length && parser.chars[pos] == ' ');
                                                break;
                                            }
                                            if (chars[pos] >= 'A' && chars[pos] <= 'F') {
                                                // Adding 32 turns 'A' into 'a' and 'F' into 'f'.
                                                chars[pos] += 32;
                                            }
                                            pos = parser.pos;
                                            continue;
                                        }
                                    }
                                    parser.end = parser.pos;
                                    break;
                                }
                                int hexLength = parser.end - parser.beg;
                                // The length counts the '#', so an even digit count gives an odd
                                // total; '#0413' has length 5 and yields two bytes.
                                if (hexLength < 5 || (hexLength & 1) == 0) {
                                    throw new IllegalStateException(StringUtil.builderOf(valueError).append(parser.dn).toString());
                                }
                                int byteCount = hexLength / 2;
                                byte[] bytes = new byte[byteCount];
                                int offset = parser.beg + 1;
                                for (int k = 0; k < byteCount; k++) {
                                    // readByte reads one byte from the two characters at offset,
                                    // which starts just after the '#' and advances by two.
                                    bytes[k] = (byte) parser.readByte(offset);
                                    offset += 2;
                                }
                                // The subject value keeps the hex text itself, '#' included, in
                                // lower case.
                                subjectValue = new String(parser.chars, parser.beg, hexLength);
                            } else if (first != '+' && first != ',' && first != ';') {
                                // plain value
                                parser.beg = pos;
                                parser.end = pos;
                                while (true) {
                                    int cursor = parser.pos;
                                    if (cursor >= parser.length) {
                                        subjectValue = new String(parser.chars, parser.beg, parser.end - parser.beg);
                                        break;
                                    }
                                    char[] chars = parser.chars;
                                    char current = chars[cursor];
                                    if (current != ' ') {
                                        // ';' ends the value just like ',' and '+', which are
                                        // checked below.
                                        if (current != ';') {
                                            if (current == '\\') {
                                                // The read cursor resumes one past where readEscaped
                                                // left parser.pos.
                                                chars[parser.end++] = parser.readEscaped();
                                                cursor = parser.pos;
                                                cursor++;
                                                parser.pos = cursor;
                                                continue;
                                            }
                                            if (current != '+' && current != ',') {
                                                chars[parser.end++] = chars[cursor];
                                                cursor++;
                                                parser.pos = cursor;
                                                continue;
                                            }
                                        }
                                        subjectValue = new String(parser.chars, parser.beg, parser.end - parser.beg);
                                        break;
                                    }
                                    // spaces are dropped if they trail the value
                                    int end = parser.end;
                                    // cur marks where the run of spaces begins; the spaces are
                                    // still copied so they survive if more value follows, and the
                                    // cut at cur happens only when the run reaches a separator or
                                    // the end. 'a b,' gives 'a b', while 'ab  ,' gives 'ab'.
                                    parser.cur = end;
                                    cursor++;
                                    parser.pos = cursor;
                                    parser.end = end + 1;
                                    chars[end] = ' ';
                                    while (true) {
                                        int next = parser.pos;
                                        if (next >= parser.length) {
                                            break;
                                        }
                                        char[] buffer = parser.chars;
                                        if (buffer[next] != ' ') {
                                            break;
                                        }
                                        buffer[parser.end++] = ' ';
                                        next++;
                                        parser.pos = next;
                                    }
                                    int next = parser.pos;
                                    char[] buffer;
                                    if (next == parser.length || (buffer = parser.chars)[next] == ',' || buffer[next] == '+' || buffer[next] == ';') {
                                        subjectValue = new String(parser.chars, parser.beg, parser.cur - parser.beg);
                                        break;
                                    }
                                }
                            } else {
                                // A separator right after the attribute type gives an empty value.
                                subjectValue = "";
                            }
                            // Stops at the first attribute whose type equals the wanted type,
                            // ignoring case; earlier values are parsed only to move past them.
                            if (decode("").intern().equalsIgnoreCase(attributeType)) {
                                break search;
                            }
                            // Running off the end after the last attribute leaves the search
                            // without a match.
                            int cursor = parser.pos;
                            if (cursor >= parser.length) {
                                break;
                            }
                            char[] chars = parser.chars;
                            char separator = chars[cursor];
                            String separatorError = decode("").intern();
                            // Anything other than ',', ';' or '+' after a value makes the name
                            // malformed; '+' between attributes of one RDN is accepted like the
                            // others.
                            if (separator != ',' && chars[cursor] != ';' && chars[cursor] != '+') {
                                throw new IllegalStateException(StringUtil.builderOf(separatorError).append(parser.dn).toString());
                            }
                            parser.pos++;
                            attributeType = parser.nextAttributeType();
                            // A separator must be followed by another attribute type, so a
                            // trailing ',' also throws.
                            if (attributeType == null) {
                                throw new IllegalStateException(StringUtil.builderOf(separatorError).append(parser.dn).toString());
                            }
                        }
                    }
                    subjectValue = null;
                }

                if (subjectValue != null) {
                    // Only the first attribute of the wanted type is compared, using the same
                    // wildcard rules as DNS SANs.
                    return matchesWildcardHost(host, subjectValue);
                }
            }
        }
        return false;
    }

    /**
     * Rejects a null or empty host or name, and either side that starts with the edge string or
     * ends with the forbidden suffix. Names without the wildcard marker must equal the host, and a
     * name starting with the pattern prefix and holding no other '*' matches hosts ending with the
     * rest of the name.
     */
    public boolean matchesWildcardHost(String host, String name) {
        if (host == null || host.length() == 0) {
            return false;
        }

        String edge = decode("").intern();
        if (host.startsWith(edge)) {
            return false;
        }

        String forbiddenSuffix = decode("").intern();
        if (host.endsWith(forbiddenSuffix) || name == null || name.length() == 0
                || name.startsWith(edge) || name.endsWith(forbiddenSuffix)) {
            return false;
        }

        if (!host.endsWith(edge)) {
            host += "";
        }

        if (!name.endsWith(edge)) {
            name += "";
        }

        // Only the name is lower-cased here, so callers other than matchesCertificate must pass a
        // lower-cased host to get a match.
        name = name.toLowerCase(Locale.US);
        // Names without the wildcard marker need an exact, case-sensitive match with the host.
        if (!name.contains(decode("").intern())) {
            // plain old comparison...
            return host.equals(name);
        }

        String patternPrefix = decode("").intern();
        // Only a name starting with the pattern prefix and having no '*' after its first character
        // is treated as a wildcard; any other name holding the marker never matches.
        if (name.startsWith(patternPrefix) && name.indexOf('*', 1) == -1) {
            // let subdomains match, if no other wildcards exist
            if (host.length() < name.length()) {
                return false;
            }
            // A name that is nothing but the prefix never matches.
            if (patternPrefix.equals(name)) {
                return false;
            }
            // Everything after the first character must be a suffix of the host.
            String suffix = name.substring(1);
            if (!host.endsWith(suffix)) {
                return false; // no match
            }
            // get position before the matching suffix
            int position = host.length() - suffix.length();
            if (position <= 0) {
                return true;
            }
            // ensure, that there is no '.' before the match
            return host.lastIndexOf('.', position - 1) == -1;
        }
        return false;
    }

    /**
     * Collects IP-address SANs first, then DNS SANs, into one new list sized for both; a
     * certificate without SANs gives an empty list.
     */
    public static List<String> getAllSubjectNames(X509Certificate cert) {
        List<String> ipNames = getSubjectAltNames(cert, ALT_IPA_NAME);
        List<String> dnsNames = getSubjectAltNames(cert, ALT_DNS_NAME);
        List<String> result = new ArrayList<String>(ipNames.size() + dnsNames.size());
        result.addAll(ipNames);
        result.addAll(dnsNames);
        return result;
    }
    // Please see X509Certificate#getSubjectAlternativeNames() for info
    private static final int ALT_DNS_NAME = 2;
    /**
     * The tags follow the GeneralName choice numbers, where 2 is dNSName and 7 is iPAddress.
     */
    private static final int ALT_IPA_NAME = 7;
    /**
     * Returns the string values of SANs with the given tag, in certificate order. Entries that are
     * null, have fewer than two items, carry another tag or have a null value are skipped. A
     * certificate with no SAN extension, or one that fails to parse, gives an immutable empty
     * list; otherwise the result is a fresh ArrayList.
     */
    public static List<String> getSubjectAltNames(X509Certificate cert, int type) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            Collection<List<?>> subjAltNames = cert.getSubjectAlternativeNames();
            if (subjAltNames == null) {
                return Collections.emptyList();
            }
            for (Iterator<List<?>> it = subjAltNames.iterator();
                 it.hasNext(); ) {
                List<?> altName = it.next();
                if (altName == null || altName.size() < 2) {
                    continue;
                }
                // The first item is the GeneralName tag as an Integer and the second its value;
                // for DNS and IP entries the JDK supplies that value as a String.
                Integer altNameType = (Integer)altName.get(0);
                if (altNameType == null || altNameType.intValue() != type) {
                    continue;
                }
                String altNameSpec = (String)altName.get(1);
                if (altNameSpec != null) {
                    result.add(altNameSpec);
                }
            }
            return result;
        } catch(CertificateParsingException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Decodes a string obfuscated with a key that repeats every four characters.
     *
     * @param value The encoded string
     * @return The decoded string
     */
    private static String decode(String value) {
        StringBuilder result = new StringBuilder();
        for (int j = 0; j < value.toCharArray().length; j++) {
            char val = value.charAt(j);
            // Positions 0 to 2 of each group of four are XORed with their own key, and the fourth
            // is bitwise inverted; the cast to char keeps only the low 16 bits of each key.
            switch (j % 4) {
                case 0:
                    val = (char) (val ^ 0x0004ae7e);
                    break;
                case 1:
                    val = (char) (val ^ 0x59c4f442);
                    break;
                case 2:
                    val = (char) (val ^ 0x6c0cf7af);
                    break;
                default:
                    val = (char) (~val);
                    break;
            }
            result.append(val);
        }
        return result.toString();
    }

}
