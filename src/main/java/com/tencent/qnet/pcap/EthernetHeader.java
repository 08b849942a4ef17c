package com.tencent.qnet.pcap;

import com.tencent.qnet.tcpip.CommonMethods;

/**
 * The Ethernet frame header put before each captured IP packet, since the VPN interface carries
 * bare IP. The MAC addresses are zero; the type says IPv4.
 */
public class EthernetHeader {

	public static final int ETHERNET_HEADER_LEN = 14;

	private static final short TYPE_IPV4 = 0x0800;

	private byte[] m_data = new byte[ETHERNET_HEADER_LEN];

	public static EthernetHeader getDefault(){
		EthernetHeader header = new EthernetHeader();
		// The frame type is in network order, as on the wire.
		CommonMethods.writeShort(header.m_data, 12, TYPE_IPV4);
		return header;
	}

	public byte[] getBuff(){
		return m_data;
	}
}
