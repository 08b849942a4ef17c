package qnet;

import javax.security.auth.x500.X500Principal;

/**
 * Reads a distinguished name in RFC 2253 form: attribute types and the escapes
 * inside attribute values. {@link CertificateVerifier} walks the values itself.
 */
public final class DnParser {
    public final String dn;
    public final int length;
    public int pos;
    public int beg;
    public int end;
    /** End of a value before trailing spaces. */
    public int cur;
    public char[] chars;

    public DnParser(X500Principal principal) {
        this.dn = principal.getName(X500Principal.RFC2253);
        this.length = dn.length();
    }

    /** Reads the next attribute type and the '=' after it; returns null at the end of the DN. */
    public String nextAttributeType() {
        while (pos < length && chars[pos] == ' ') pos++;
        if (pos == length) return null;

        beg = pos;
        pos++;
        while (pos < length && chars[pos] != '=' && chars[pos] != ' ') pos++;
        if (pos >= length) throw unexpectedEnd();
        end = pos;
        if (chars[pos] == ' ') {
            while (pos < length && chars[pos] == ' ') pos++;
            if (pos == length || chars[pos] != '=') throw unexpectedEnd();
        }
        pos++; // '='
        while (pos < length && chars[pos] == ' ') pos++;

        // an OID type may carry the prefix "oid." or "OID."
        if (end - beg > 4 && chars[beg + 3] == '.'
                && (chars[beg] == 'O' || chars[beg] == 'o')
                && (chars[beg + 1] == 'I' || chars[beg + 1] == 'i')
                && (chars[beg + 2] == 'D' || chars[beg + 2] == 'd')) {
            beg += 4;
        }
        return new String(chars, beg, end - beg);
    }

    /**
     * Reads the escape at {@code pos} (a backslash): a special character, or hex
     * pairs of a UTF-8 sequence. Leaves {@code pos} on the last character read.
     */
    public char readEscaped() {
        pos++;
        if (pos == length) throw unexpectedEnd();
        char c = chars[pos];
        if ("\"\\,=+<>#; *%_".indexOf(c) >= 0) return c;

        int first = readByte(pos);
        pos++;
        if (first < 0x80) return (char) first;
        int count;
        int result;
        if (first >= 0xc0 && first <= 0xdf) {
            count = 1;
            result = first & 0x1f;
        } else if (first >= 0xe0 && first <= 0xef) {
            count = 2;
            result = first & 0x0f;
        } else if (first >= 0xf0 && first <= 0xf7) {
            count = 3;
            result = first & 0x07;
        } else {
            return '?';
        }
        for (int i = 0; i < count; i++) {
            pos++;
            if (pos == length || chars[pos] != '\\') return '?';
            pos++;
            int next = readByte(pos);
            pos++;
            if ((next & 0xc0) != 0x80) return '?';
            result = (result << 6) | (next & 0x3f);
        }
        return (char) result;
    }

    /** The byte written as two hex digits at {@code position}. */
    public int readByte(int position) {
        if (position + 1 >= length) throw new IllegalStateException("Malformed DN: " + dn);
        return (hexDigit(chars[position]) << 4) | hexDigit(chars[position + 1]);
    }

    private int hexDigit(char c) {
        int digit = Character.digit(c, 16);
        if (digit < 0) throw new IllegalStateException("Malformed DN: " + dn);
        return digit;
    }

    private IllegalStateException unexpectedEnd() {
        return new IllegalStateException("Unexpected end of DN: " + dn);
    }
}
