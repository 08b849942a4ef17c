package com.tencent.qnet.tcpip;

/**
 * TCP header over a packet buffer; m_Offset is where the IP header ends.
 */
public class TCPHeader {
    static final int offset_src_port = 0;
    static final int offset_dest_port = 2;
    static final int offset_seq = 4;
    static final int offset_ack = 8;
    static final int offset_lenres = 12;
    static final int offset_flag = 13;
    static final int offset_crc = 16;

    public byte[] m_Data;
    public int m_Offset;

    public TCPHeader(byte[] data, int offset) {
        m_Data = data;
        m_Offset = offset;
    }

    /**
     * The data offset nibble counts 32-bit words, so 0x50 gives 20 bytes.
     */
    public int getHeaderLength() {
        return ((m_Data[m_Offset + offset_lenres] & 0xF0) >> 4) * 4;
    }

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

    public int getSeqID() {
        return CommonMethods.readInt(m_Data, m_Offset + offset_seq);
    }

    public int getAckID() {
        return CommonMethods.readInt(m_Data, m_Offset + offset_ack);
    }

    /**
     * The set flags joined by '|', in bit order from FIN up, for example "SYN|ACK"; empty when
     * none is set.
     */
    public String getTypeStr() {
        int flag = m_Data[m_Offset + offset_flag];
        StringBuilder sb = new StringBuilder();
        String[] names = {"FIN", "SYN", "RST", "PSH", "ACK", "URG"};
        for (int i = 0; i < names.length; i++) {
            if ((flag & (1 << i)) != 0) {
                if (sb.length() > 0) {
                    sb.append('|');
                }
                sb.append(names[i]);
            }
        }
        return sb.toString();
    }

    public short getCrc() {
        return CommonMethods.readShort(m_Data, m_Offset + offset_crc);
    }

    public void setCrc(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + offset_crc, value);
    }
}
