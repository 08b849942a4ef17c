/*
 * Counts packets and bytes per direction, both in total and per IP address, with the address held
 * as an int key. InPackage and OutPackage create the per-IP entry the first time an address is
 * seen, and reset clears everything.
 */
package com.tencent.qnet.net;

import android.util.SparseArray;

public class StatManager {
	
	public class Info {
		public int InSize;
		public int InCount;
		public int OutSize;
		public int OutCount;
	}
	
	public static StatManager Instance = new StatManager();
	
	public int InCount;
	public int InSize;
	public int OutCount;
	public int OutSize;
	public SparseArray<Info> IpInfo;

	private StatManager() {
		IpInfo = new SparseArray<Info>();
	}
	
	public void reset() {
		InCount = 0;
		InSize = 0;
		OutCount = 0;
		OutSize = 0;
		IpInfo.clear();
	}
	 
	/**
	 * Returns the IP with the most combined in and out bytes, or 0 when no traffic is recorded. On
	 * a tie, the entry that comes earlier in SparseArray key order wins, because the comparison is
	 * strict.
	 */
	public int get_main_ip() {
		int main_ip = 0;
		int main_size = 0;
		
		for (int i = 0; i < IpInfo.size(); i++) {
			int ip = IpInfo.keyAt(i);
			Info info = IpInfo.valueAt(i);
			
			int size = info.OutSize + info.InSize;
			
			if (size > main_size) {
				main_ip = ip;
				main_size = size;
			}
		}
		
		return main_ip;
	}
	
	public void InPackage(int ip, int packageSize) {
		Info info = IpInfo.get(ip);
		
		if (info == null) {
			info = new Info();
			IpInfo.append(ip, info);
		}
		
		info.InCount += 1;
		info.InSize += packageSize;
		InCount += 1;
		InSize += packageSize;
	}
	
	public void OutPackage(int ip, int packageSize) {
		Info info = IpInfo.get(ip);
		
		if (info == null) {
			info = new Info();
			IpInfo.append(ip, info);
		}
		
		info.OutCount += 1;
		info.OutSize += packageSize;
		OutCount += 1;
		OutSize += packageSize;
	}
}
