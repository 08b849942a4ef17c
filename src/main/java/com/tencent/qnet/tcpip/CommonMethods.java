package com.tencent.qnet.tcpip;

/**
 * Byte and address helpers for the packet headers. IPs are ints in network order, so 10.8.0.2 is
 * 0x0A080002; multi-byte fields are read and written big-endian.
 */
public class CommonMethods {

    public static String ipIntToString(int ip) {
        return String.format("%d.%d.%d.%d", (ip >> 24) & 0xFF, (ip >> 16) & 0xFF,
                (ip >> 8) & 0xFF, ip & 0xFF);
    }

    public static int ipStringToInt(String ip) {
        String[] parts = ip.split("\\.");
        return (Integer.parseInt(parts[0]) << 24) | (Integer.parseInt(parts[1]) << 16)
                | (Integer.parseInt(parts[2]) << 8) | Integer.parseInt(parts[3]);
    }

    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /**
     * Byte swap for the capture file, which is kept in the little-endian order of the device:
     * writeInt(data, 0, hton(1)) stores 01 00 00 00.
     */
    public static int hton(int value) {
        return Integer.reverseBytes(value);
    }

    public static short hton(short value) {
        return Short.reverseBytes(value);
    }

    /**
     * Sum of the 16-bit words of buf, the last odd byte padded with zero, not yet folded.
     */
    private static long getSum(byte[] buf, int offset, int len) {
        long sum = 0;
        while (len > 1) {
            sum += readShort(buf, offset) & 0xFFFF;
            offset += 2;
            len -= 2;
        }
        if (len > 0) {
            sum += (buf[offset] & 0xFF) << 8;
        }
        return sum;
    }

    /**
     * Internet checksum (RFC 1071): the ones' complement of the folded ones' complement sum.
     */
    public static short checksum(long sum, byte[] buf, int offset, int len) {
        sum += getSum(buf, offset, len);
        while ((sum >> 16) > 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (short) ~sum;
    }

    public static void computeIPChecksum(IPHeader ipHeader) {
        ipHeader.setCrc((short) 0);
        ipHeader.setCrc(checksum(0, ipHeader.m_Data, ipHeader.m_Offset, ipHeader.getHeaderLength()));
    }

    /**
     * Sum of the pseudo header that TCP and UDP checksums cover: both addresses, the protocol and
     * the length of the transport segment.
     */
    private static long pseudoHeaderSum(IPHeader ipHeader, int length) {
        long sum = getSum(ipHeader.m_Data, ipHeader.m_Offset + IPHeader.offset_src_ip, 8);
        sum += ipHeader.getProtocol() & 0xFF;
        sum += length;
        return sum;
    }

    /**
     * Recomputes the IP and TCP checksums after addresses or ports were rewritten.
     */
    public static void computeTCPChecksum(IPHeader ipHeader, TCPHeader tcpHeader) {
        computeIPChecksum(ipHeader);
        int length = ipHeader.getDataLength();
        tcpHeader.setCrc((short) 0);
        tcpHeader.setCrc(checksum(pseudoHeaderSum(ipHeader, length), tcpHeader.m_Data,
                tcpHeader.m_Offset, length));
    }

    /**
     * As computeTCPChecksum; a computed UDP checksum of zero is sent as 0xFFFF because zero means
     * "no checksum".
     */
    public static void computeUDPChecksum(IPHeader ipHeader, UDPHeader udpHeader) {
        computeIPChecksum(ipHeader);
        int length = ipHeader.getDataLength();
        udpHeader.setCrc((short) 0);
        short crc = checksum(pseudoHeaderSum(ipHeader, length), udpHeader.m_Data,
                udpHeader.m_Offset, length);
        udpHeader.setCrc(crc == 0 ? (short) 0xFFFF : crc);
    }
}
