/*
 * Runs a background thread that opens a native ICMP socket and, about once a second, pings the
 * main IP reported by StatManager, keeping the latest round-trip time and a smoothed value for the
 * getters. stop and run's finally both close the socket while holding this object's lock, and both
 * reset it to 0, so it is closed once.
 */
package com.tencent.qnet.core;

import com.tencent.qnet.net.StatManager;

public class IcmpServer implements Runnable
{
	public void start()
	{
		m_isRunning = true;
		m_thread = new Thread(this);
		m_thread.setName(IcmpServer.class.getSimpleName());
		m_thread.start();
	}
	public synchronized void stop()
	{
		m_isRunning = false;
		// 0 means no socket yet, or one already closed by run's finally.
		if(m_socket > 0)
		{
			IcmpServer.icmpClose(m_socket);
			m_socket = 0;
		}
	}
	public int get_ping()
	{
		return m_real_ping;
	}
	
	//得到 主请求IP
	public int get_main_ip()
	{	
		return m_main_ip;
	}
	
	public int get_effective_ping()
	{
		return m_effective_ping;
	}
	
	private void update_main_ip()
	{
		int main_ip = StatManager.Instance.get_main_ip();
		// With no main IP yet, this round sends no ping.
		if(main_ip <= 0)
		{
			return;
		}
		// A new target IP restarts the sample count and averages.
		if(m_main_ip != main_ip)
		{
			m_ping_count = 0;
			m_real_ping = 0;
			m_effective_ping = 0;
			m_main_ip = main_ip;
		}
		
		IcmpServer.icmpPing(m_socket, m_main_ip);
		
		m_real_ping = IcmpServer.icmpTryGetPing(m_main_ip);
		if(m_real_ping > 0 && m_real_ping < 500)
		{
			// running average over the first few valid samples
			if( m_ping_count <= 5)
			{
				// Averages half of each sample plus 3 over the first six valid samples, e.g.
				// samples 100 then 80 give (0+50+3)/1=53, then (53+40+3)/2=48.
				m_effective_ping = (m_effective_ping * m_ping_count + m_real_ping/2 +3) / (++m_ping_count);
			}
		}
	}

	@Override
	public void run() 
	{
		try
		{
			m_socket = IcmpServer.icmpSocket();
			if(m_socket <= 0)
			{
				return;
			}
			LocalVpnService.Instance.protect(m_socket);
			while(m_isRunning)
			{
				long curtime = System.currentTimeMillis();
				// Between pings the loop sleeps 100 ms instead of spinning.
				if(curtime - m_last_ping_time > 1000)
				{
					update_main_ip();
					m_last_ping_time = curtime;
				}
				else
				{
					Thread.sleep(100);	
				}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}finally
		{
			synchronized (this) {
				if (m_socket > 0)
					IcmpServer.icmpClose(m_socket);
				m_socket = 0;
			}
		}
	}
	
	
	
	
	public static native int icmpSocket();
	public static native int 	icmpPing(int socket, int ip);
	public static native int  	icmpTryGetPing(int ip);
	public static native int  	icmpTryGetPingCount(int ip);
	public static native void icmpClose(int socket);
	
	class PingInfo
	{
		int Ping;// 延迟时间
		int Count;// 执行次数
		int PingCount;
		int ToPingCount;
	}
	private Thread m_thread;
	private volatile boolean m_isRunning = false;
	int  m_socket = 0;
	private int m_main_ip = 0;
	private int m_real_ping = 0;
	private int m_effective_ping = 0;
	private int m_ping_count = 0;
	private long m_last_ping_time = 0L;
	
	
	static 
    {
        System.loadLibrary("native-qk");
    }
}
