/*
 * Holds packets in two queues, one per direction, and writes each to the VPN output stream once
 * its send time has passed. Send skips packets that NetworkConfig chooses to drop, copies the rest
 * and stamps each with a release time. Start launches two threads that run the same loop, and each
 * thread picks its queue by its own name. The loop also caps bandwidth per direction with a byte
 * bucket that is refilled every 100 ms. Stop only clears the flag, so the threads finish their
 * current pass before they exit.
 */
package com.tencent.qnet.net;

import android.util.Log;

import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.pcap.PcapDump;
import com.tencent.qnet.tcpip.CommonMethods;
import com.tencent.qnet.tcpip.IPHeader;
import com.tencent.qnet.tcpip.TCPHeader;
import com.tencent.qnet.tcpip.UDPHeader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.concurrent.PriorityBlockingQueue;

public class DelayThread implements Runnable {
	public static DelayThread Instance = new DelayThread();

	/**
	 * The threads this instance currently owns; run compares itself against them to tell live
	 * threads from stale ones.
	 */
	protected volatile Thread m_upThread;
	protected volatile Thread m_downThread;
	/**
	 * Ordered by DelayPacket.SendTime, so peek returns the packet that is due soonest.
	 */
	protected PriorityBlockingQueue<DelayPacket> m_upQueue;
	protected PriorityBlockingQueue<DelayPacket> m_downQueue;
	protected volatile boolean m_isRunning;

	private DelayThread() {
		m_upQueue = new PriorityBlockingQueue<DelayPacket>();
		m_downQueue = new PriorityBlockingQueue<DelayPacket>();
		m_isRunning = true;
	}

	public void Send(byte[] packet, int offset, int len, boolean up, int deltaDelay)
			throws IOException {
		NetworkConfig config = NetworkConfig.Instance();

		if (config.needDrop(up)) {
			return;
		}

		PriorityBlockingQueue<DelayPacket> queue = up ? m_upQueue : m_downQueue;
		// This runs after needDrop, so it reads the random byte after the one the drop decision
		// used.
		int delayThreshold = config.getDelay(up);
		int ping = LocalVpnService.Instance.getPing();
		int delay = 0;

		// The measured ping is subtracted from the configured delay. For example, a 300 ms setting
		// with a 120 ms ping holds the packet for 180 ms, and a ping above the setting adds no
		// delay.
		if (delayThreshold > ping) {
			delay = delayThreshold - ping;
		}

		// The slice is copied so the queued packet does not change if the caller reuses its
		// buffer.
		byte[] buffer = new byte[len];
		System.arraycopy(packet, offset, buffer, 0, len);

		long sendTime = System.currentTimeMillis();
		queue.add(new DelayPacket(buffer, sendTime + delay));
	}

	public void Start() {
		m_isRunning = true;

		// run picks its direction by comparing against these exact names, so the two must stay in
		// step.
		m_upThread = new Thread(this);
		m_upThread.setName("UpwardThread");
		m_upThread.start();

		m_downThread = new Thread(this);
		m_downThread.setName("DownwardThread");
		m_downThread.start();
	}

	public void Stop() {
		m_isRunning = false;
	}

	@Override
	public void run() {
		DelayPacket delayPacket;

		NetworkConfig config = NetworkConfig.Instance();
		Thread currentThread = Thread.currentThread();
		boolean upThread = "UpwardThread".equals(currentThread.getName());

		PriorityBlockingQueue<DelayPacket> queue = upThread ? m_upQueue : m_downQueue;
		long tickTime = System.currentTimeMillis();

		int tickMs = 100;

		// Byte credit for the current tick. It can go negative, because a packet is sent whenever
		// the credit is positive, whatever the packet's size.
		int bucket = 0;

		try {
			// Threads left over from before the last Stop() end even if Start() ran since.
			while (m_isRunning && (currentThread == m_upThread || currentThread == m_downThread)) {

				// Bytes allowed per tick of tickMs milliseconds, taking bandwidth as kbit/s (128 bytes is
				// 1024 bits). For example, 1000 gives 12800 bytes per 100 ms. Zero means no limit.
				int maxBucket = 0;
				if (upThread && config.OutBandwidth > 0) {
					maxBucket = 128 * config.OutBandwidth * tickMs / 1000;
				} else if (!upThread && config.InBandwidth > 0) {
					maxBucket = 128 * config.InBandwidth * tickMs / 1000;
				}

				long now = System.currentTimeMillis();
				// Catches up one tick for each 100 ms that has passed. Positive credit is reset to
				// one full tick and not accumulated, while a deficit is paid back: at 12800 bytes
				// per tick, a bucket at -3000 becomes 9800, then 12800 on the next tick. With no
				// limit the bucket stays at 0.
				while (now - tickTime > tickMs) {
					tickTime += tickMs;
					if (maxBucket > 0) {
						if (bucket > 0) {
							bucket = maxBucket;
						} else
							bucket += maxBucket;
					} else
						bucket = maxBucket;
				}
				delayPacket = null;

				// Only the head of the queue is examined; if it is not yet due, nothing ordered
				// behind it is due either.
				if ((maxBucket <= 0 || bucket > 0)
						&& (delayPacket = queue.peek()) != null) {

					int size = delayPacket.Packet.length;
					// 准备发送数据报
					if (now >= delayPacket.SendTime) {
						delayPacket = queue.poll();
						try {
							// Only packets from the downward queue go to the capture dumper, which
							// parses them as IP from offset 0.
							if (!upThread) {
								// 数据入包捕获机
								if (PcapDump.DUMP) {
									IPHeader iph = new IPHeader(delayPacket.Packet, 0);

									LocalVpnService.Instance.dumpIp(iph);
								}
							}

							LocalVpnService.Instance.getVPNOutputStream().write(delayPacket.Packet);

							// Credit is charged only when a limit is active and only after the
							// write succeeds.
							if (maxBucket > 0) {
								bucket -= size;
							}
							// Skips the 1 ms sleep so that several due packets can leave in one
							// burst.
							continue;

						} catch (Exception e) {
							// A packet whose write fails has already been polled, so it is not
							// sent again.
							e.printStackTrace();
						}
					}
				}
				// 流量控制
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.e(GlobalSettings.LOG_TAG, "DelayThread : " + e.getMessage());
		}
	}

	/**
	 * Millisecond timestamp format for the first column of each log line.
	 */
	SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Dispatches on the IP protocol field and reads the transport header at byte 20, the size of
	 * an IP header without options. Other protocols write nothing.
	 */
	private void write_log(NetLog log, byte[] data) {
		IPHeader ip = new IPHeader(data, 0);

		if (ip.getProtocol() == IPHeader.TCP) {
			write_tcp(log, ip, new TCPHeader(data, 20));
		} else if (ip.getProtocol() == IPHeader.UDP) {
			write_udp(log, ip, new UDPHeader(data, 20));
		}
	}

	private void write_tcp(NetLog log, IPHeader ip, TCPHeader tcp) {
		int packetLen = ip.getDataLength();
		int dataLen = packetLen - tcp.getHeaderLength();

		String time = dateformat.format(System.currentTimeMillis());
		String src = CommonMethods.ipIntToString(ip.getSourceIP());
		String dest = CommonMethods.ipIntToString(ip.getDestinationIP());
		// The masks turn signed port, sequence and ack values into unsigned numbers; for example,
		// a port read as -1 prints as 65535.
		long sport = 0xFFFF & tcp.getSourcePort();
		long dport = 0xFFFF & tcp.getDestinationPort();
		String flag = tcp.getTypeStr();
		long sequence = (0xFFFFFFFFL & tcp.getSeqID());
		long ack = (0xFFFFFFFFL & tcp.getAckID());

		// Columns are time, protocol, source, destination, source port, destination port, payload
		// length, flags, sequence and acknowledgement.
		String s = String
				.format("%s,TCP,%s,%s,%d,%d,%d,%s,%d,%d", time, src, dest, sport, dport, dataLen,
						flag, sequence, ack);
		log.write(s);

	}

	private void write_udp(NetLog log, IPHeader ip, UDPHeader udp) {
		int packetLen = udp.getTotalLength();
		// The UDP length field includes the 8-byte UDP header.
		int dataLen = packetLen - 8;

		String time = dateformat.format(System.currentTimeMillis());
		String src = CommonMethods.ipIntToString(ip.getSourceIP());
		String dest = CommonMethods.ipIntToString(ip.getDestinationIP());
		long sport = 0xFFFF & udp.getSourcePort();
		long dport = 0xFFFF & udp.getDestinationPort();
		// An empty flag and zero sequence and ack keep UDP rows in the same column layout as TCP
		// rows.
		String flag = "";
		int sequence = 0;
		int ack = 0;

		String s = String.format("%s,UDP,%s,%s,%d,%d,%d,%s,%d,%d", time, src, dest, sport, dport,
				dataLen, flag, sequence, ack);
		log.write(s);
	}
}
