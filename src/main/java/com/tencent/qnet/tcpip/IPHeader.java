package com.tencent.qnet.tcpip;

/**
 * IPv4 header over a packet buffer, read and written in place.
 */
public class IPHeader {
    public static final byte TCP = 6;
    public static final byte UDP = 17;

    static final int offset_ver_ihl = 0;
    static final int offset_tlen = 2;
    static final int offset_proto = 9;
    static final int offset_crc = 10;
    static final int offset_src_ip = 12;
    static final int offset_dest_ip = 16;

    public byte[] m_Data;
    public int m_Offset;

    public IPHeader(byte[] data, int offset) {
        m_Data = data;
        m_Offset = offset;
    }

    /**
     * IHL counts 32-bit words, so 0x45 gives 20 bytes.
     */
    public int getHeaderLength() {
        return (m_Data[m_Offset + offset_ver_ihl] & 0x0F) * 4;
    }

    public int getTotalLength() {
        return CommonMethods.readShort(m_Data, m_Offset + offset_tlen) & 0xFFFF;
    }

    /**
     * Length of what follows the IP header: the TCP or UDP header and its payload.
     */
    public int getDataLength() {
        return getTotalLength() - getHeaderLength();
    }

    public byte getProtocol() {
        return m_Data[m_Offset + offset_proto];
    }

    public short getCrc() {
        return CommonMethods.readShort(m_Data, m_Offset + offset_crc);
    }

    public void setCrc(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + offset_crc, value);
    }

    public int getSourceIP() {
        return CommonMethods.readInt(m_Data, m_Offset + offset_src_ip);
    }

    public void setSourceIP(int value) {
        CommonMethods.writeInt(m_Data, m_Offset + offset_src_ip, value);
    }

    public int getDestinationIP() {
        return CommonMethods.readInt(m_Data, m_Offset + offset_dest_ip);
    }

    public void setDestinationIP(int value) {
        CommonMethods.writeInt(m_Data, m_Offset + offset_dest_ip, value);
    }
}
