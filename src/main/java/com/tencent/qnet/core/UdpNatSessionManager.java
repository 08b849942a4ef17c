/*
 * Keeps one static table of UDP NAT sessions, keyed by an int and shared by every caller. Sessions
 * are created from an IP/UDP header pair and found later by key or by headers, and each lookup
 * that finds one refreshes its last-use time. Idle sessions are pruned only when a creation sees
 * more than MAX_SESSION_COUNT entries.
 */
package com.tencent.qnet.core;

import android.util.SparseArray;

import com.tencent.qnet.tcpip.IPHeader;
import com.tencent.qnet.tcpip.UDPHeader;

public class UdpNatSessionManager {

    static final int MAX_SESSION_COUNT = 60;
    static final long SESSION_TIMEOUT_NS = 60 * 1000000000L;
    static final SparseArray<UdpNatSession> Sessions = new SparseArray<>();

    public static UdpNatSession getSession(int sessionKey) {
        UdpNatSession session = Sessions.get(sessionKey);
        if (session != null) {
            session.LastNanoTime = System.nanoTime();
        }
        return session;
    }

    public static UdpNatSession getSession(IPHeader ipHeader, UDPHeader udpHeader) {
        // Ports are masked to unsigned before multiplying, so a port of (short) -1 counts as
        // 65535, and the int product wraps on overflow.
        int sessionKey = (ipHeader.getSourceIP() * (udpHeader.getSourcePort() & 0xFFFF) * ipHeader.getDestinationIP() * (udpHeader.getDestinationPort() & 0xFFFF));
        UdpNatSession session = Sessions.get(sessionKey);
        if (session != null) {
            session.LastNanoTime = System.nanoTime();
        }
        return Sessions.get(sessionKey);
    }

    public static int getSessionCount() {
        return Sessions.size();
    }

    static void clearExpiredSessions() {
        long now = System.nanoTime();
        // Walks from the end so that removeAt does not shift entries that have not been visited
        // yet.
        for (int i = Sessions.size() - 1; i >= 0; i--) {
            UdpNatSession session = Sessions.valueAt(i);
            if (now - session.LastNanoTime > SESSION_TIMEOUT_NS) {
                Sessions.removeAt(i);
            }
        }
    }

    public static UdpNatSession createSession(IPHeader ipHeader, UDPHeader udpHeader) {
        // Cleanup starts only at 61 entries, and the new session is added even if none had
        // expired.
        if (Sessions.size() > MAX_SESSION_COUNT) {
            clearExpiredSessions();
        }

        short sourcePort = udpHeader.getSourcePort();
        short destinationPort = udpHeader.getDestinationPort();
        UdpNatSession session = new UdpNatSession(ipHeader.getSourceIP(), sourcePort & 0xFFFF,
                ipHeader.getDestinationIP(), destinationPort & 0xFFFF);

        int sessionKey = session.getKey();
        session.LastNanoTime = System.nanoTime();
        // put replaces any session already stored under the same key.
        Sessions.put(sessionKey, session);
        return session;
    }
}
