/*
 * Process-wide impairment settings, kept in public int fields so that the UI, and NetConfigChange
 * through reflection by field name, can set them directly. Each direction has its own pool of
 * random bytes. needDrop uses one byte and advances the index, getDelay reads the next byte
 * without advancing, and updateIndex refills a pool once its index runs past the end.
 */
package com.tencent.qnet.net;

import java.util.Random;

// 可配置参数单例
public class NetworkConfig {
	public static final int TCP = 0x01;
	public static final int UDP = 0x02;
	//网络属性
	public int OutRate;
	public int OutLoss;
	public int OutPass;
	public int OutDelay;
	public int InRate;
	public int InLoss;
	public int InPass;
	public int InDelay;
	public int OutDelayBias;//去时延迟偏差
	public int InDelayBias;//回时延迟偏差
	
	
	public int OutBandwidth;
	public int InBandwidth;
	public int Protocol;
	
	private static NetworkConfig s_instance = new NetworkConfig();
	
	private Random m_rand;
	private int m_upIndex;
	private byte[] m_upRand;
	private int m_downIndex;
	private byte[] m_downRand;
	
	private NetworkConfig() {
		m_rand = new Random();
		m_upIndex = 0;
		m_upRand = new byte[10000];
		m_downIndex = 0;
		m_downRand = new byte[10000];
		m_rand.nextBytes(m_upRand);
		m_rand.nextBytes(m_downRand);
	}
	
	public static NetworkConfig Instance() {
		return s_instance;
	}
	public boolean IsUpDelay() {
		return OutDelay > 0;
	}
	public boolean IsDownDelay() {
		return InDelay > 0;
	}
	
	public boolean isUDPActive() {
		return (Protocol & UDP) > 0;
	}
	
	public boolean isTCPActive() {
		return (Protocol & TCP) > 0;
	}
	
	public boolean HasUpConfig() {
		return OutDelay > 0 || OutLoss > 0 || OutRate > 0;
	}

	public void updateIndex(boolean isUp) {
		if (isUp) {
			if (m_upIndex >= m_upRand.length) {
				m_upIndex = 0;
				m_rand.nextBytes(m_upRand);
			}
		} else if (m_downIndex >= m_downRand.length) {
			m_downIndex = 0;
			m_rand.nextBytes(m_downRand);
		}
	}
	
	public boolean needDrop(boolean upLink) {
		updateIndex(upLink);
		return upLink ? needDropInternal(OutLoss, OutPass, OutRate, m_upIndex++, m_upRand) :
			needDropInternal(InLoss, InPass, InRate, m_downIndex++, m_downRand);
	}
	
	public int getDelay(boolean upLink) {
		updateIndex(upLink);
		// The bias is added to the base delay only when it is positive and the masked bits of the
		// current random byte are zero.
		return upLink ? (OutDelay + ((OutDelayBias > 0) && ((m_upRand[m_upIndex] & 0x11) == 0) ? OutDelayBias : 0)) : (InDelay + ((InDelayBias > 0) && ((m_downRand[m_downIndex] & 0x11) == 0) ? InDelayBias : 0));
	}
	
	private boolean needDropInternal(int loss, int pass, int rate, int index, byte[] randArray) {
		boolean bRet = false;
		
		int cycle = loss + pass;
		
		// Drops follow a time-based cycle of loss + pass ms, falling where the time modulo the
		// cycle exceeds pass; with pass 800 and loss 200, that is 801 to 999 of every 1000.
		bRet = (cycle > 0 && ((System.currentTimeMillis() % cycle) > pass));
		
		if (!bRet  &&  rate > 0) {
			// Random loss: for rate 50 the bound is 64, so a byte from -64 to 64 drops the packet.
			int lowerRate = (int) (rate * 1.28f);
			if (randArray[index] <= lowerRate && randArray[index] >= -lowerRate) {
				bRet = true;
			}
		}
		return bRet;
	}
	
}
