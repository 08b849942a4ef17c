package com.tencent.qnet.pcap;

import com.tencent.qnet.tcpip.CommonMethods;

/**
 * The 24-byte global header that starts a capture file. It is written through hton like
 * PcapDataHeader, so the magic number tells a reader the byte order of every record.
 */
public class PcapHeader {

	private static final int MAGIC = 0xA1B2C3D4;	// microsecond timestamps
	private static final short VERSION_MAJOR = 2;
	private static final short VERSION_MINOR = 4;
	private static final int SNAPLEN = 65535;
	private static final int LINKTYPE_ETHERNET = 1;

	private byte[] m_data = new byte[24];

	/**
	 * Version 2.4, UTC timestamps, snapshot length 65535 and Ethernet frames.
	 */
	public static PcapHeader getDefault(){
		PcapHeader header = new PcapHeader();
		byte[] data = header.m_data;
		CommonMethods.writeInt(data, 0, CommonMethods.hton(MAGIC));
		CommonMethods.writeShort(data, 4, CommonMethods.hton(VERSION_MAJOR));
		CommonMethods.writeShort(data, 6, CommonMethods.hton(VERSION_MINOR));
		CommonMethods.writeInt(data, 8, 0);		// thiszone
		CommonMethods.writeInt(data, 12, 0);	// sigfigs
		CommonMethods.writeInt(data, 16, CommonMethods.hton(SNAPLEN));
		CommonMethods.writeInt(data, 20, CommonMethods.hton(LINKTYPE_ETHERNET));
		return header;
	}

	public byte[] getBuff(){
		return m_data;
	}
}
