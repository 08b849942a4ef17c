/*
 * Fills the 16-byte per-packet record header of a pcap capture: seconds and microseconds of the
 * current time, then the captured and original lengths, each value passed through
 * CommonMethods.hton before it is written.
 */
package com.tencent.qnet.pcap;

import com.tencent.qnet.tcpip.CommonMethods;

public class PcapDataHeader {
	
	private byte[] m_data = new byte[16];
	
	public PcapDataHeader(){
		init();
	}
	
	public byte[] getBuff(){
		return m_data;
	}
	
	public void writeTimestamp(){
		long currentTime = System.currentTimeMillis();
		int sec = (int)(currentTime / 1000);
		// The millisecond remainder is scaled by 1000 below, so 5123 ms gives 5 in the seconds
		// field and 123000 in the microseconds field.
		int usec = (int)(currentTime % 1000);
		CommonMethods.writeInt(m_data, 0, CommonMethods.hton(sec));
		CommonMethods.writeInt(m_data, 4, CommonMethods.hton(usec * 1000));
	}
	
	public void writeLen(int len){
		// The given length is bumped by the Ethernet header length, and both the captured and
		// original lengths get the same total.
		len += EthernetHeader.ETHERNET_HEADER_LEN;
		CommonMethods.writeInt(m_data, 8, CommonMethods.hton(len));
		CommonMethods.writeInt(m_data, 12, CommonMethods.hton(len));
	}
	
	private void init(){
	}
	
	
}
