/*
 * Pairs a copied packet with the time it may be sent, and orders packets by that time, earliest
 * first.
 */
package com.tencent.qnet.net;

class DelayPacket implements Comparable<DelayPacket>
{
    public byte[] Packet;
    public long SendTime;
	
	public DelayPacket(byte[] pkt, long time)
	{
		Packet = pkt;
		SendTime = time;
	}
	
	@Override
    public int compareTo(DelayPacket obj)
	{
		return SendTime < obj.SendTime ? -1 : (SendTime > obj.SendTime ? 1:0);
	}
}
