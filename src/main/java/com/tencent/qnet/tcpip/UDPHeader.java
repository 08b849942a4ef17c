/*
 * Reads and writes the UDP header fields in place in the packet's byte array, big-endian, starting
 * at m_Offset. A setter changes the packet itself, so the checksum must be recomputed afterwards,
 * as computeUDPChecksum does. Ports come back as signed shorts, and callers mask them with 0xFFFF.
 */
package com.tencent.qnet.tcpip;

/**
 * UDP header over a packet buffer; m_Offset is where the IP header ends.
 */
public class UDPHeader {
    static final int offset_src_port = 0;
    static final int offset_dest_port = 2;
    static final int offset_tlen = 4;
    static final int offset_crc = 6;

    public byte[] m_Data;
    public int m_Offset;

    public UDPHeader(byte[] data, int offset) {
        m_Data = data;
        m_Offset = offset;
    }

    /**
     * A port above 32767 comes back negative: 53000 reads as -12536 until masked with 0xFFFF.
     */
    public short getSourcePort() {
        return CommonMethods.readShort(m_Data, m_Offset + offset_src_port);
    }

    public void setSourcePort(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + offset_src_port, value);
    }

    public short getDestinationPort() {
        return CommonMethods.readShort(m_Data, m_Offset + offset_dest_port);
    }

    public void setDestinationPort(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + offset_dest_port, value);
    }

    /**
     * Header and payload together, so never below 8.
     */
    public int getTotalLength() {
        return CommonMethods.readShort(m_Data, m_Offset + offset_tlen) & 0xFFFF;
    }

    public short getCrc() {
        return CommonMethods.readShort(m_Data, m_Offset + offset_crc);
    }

    public void setCrc(short value) {
        // computeUDPChecksum writes zero here before summing, then writes the result.
        CommonMethods.writeShort(m_Data, m_Offset + offset_crc, value);
    }
}
