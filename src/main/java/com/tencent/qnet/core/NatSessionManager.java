package com.tencent.qnet.core;

import android.util.SparseArray;

import com.tencent.qnet.tcpip.IPHeader;
import com.tencent.qnet.tcpip.TCPHeader;

/**
 * TCP sessions by the app's source port, as UdpNatSessionManager keeps the UDP ones. The VPN thread
 * writes the table while TcpProxyServer looks up accepted connections, hence the locking.
 */
public class NatSessionManager {

    static final int MAX_SESSION_COUNT = 60;
    static final long SESSION_TIMEOUT_NS = 60 * 1000000000L;
    static final SparseArray<NatSession> Sessions = new SparseArray<>();

    public static synchronized NatSession getSession(int portKey) {
        NatSession session = Sessions.get(portKey);
        if (session != null) {
            session.LastNanoTime = System.nanoTime();
        }
        return session;
    }

    static void clearExpiredSessions() {
        long now = System.nanoTime();
        for (int i = Sessions.size() - 1; i >= 0; i--) {
            NatSession session = Sessions.valueAt(i);
            if (now - session.LastNanoTime > SESSION_TIMEOUT_NS) {
                Sessions.removeAt(i);
            }
        }
    }

    /**
     * A port reused for another server replaces the old session.
     */
    public static synchronized NatSession createSession(IPHeader ipHeader, TCPHeader tcpHeader) {
        if (Sessions.size() > MAX_SESSION_COUNT) {
            clearExpiredSessions();
        }

        NatSession session = new NatSession(ipHeader.getSourceIP(), tcpHeader.getSourcePort() & 0xFFFF,
                ipHeader.getDestinationIP(), tcpHeader.getDestinationPort() & 0xFFFF);
        session.LastNanoTime = System.nanoTime();
        Sessions.put(session.getKey(), session);
        return session;
    }
}
