package com.tencent.qnet.core;

import android.util.SparseArray;

import com.tencent.qnet.tcpip.IPHeader;
import com.tencent.qnet.tcpip.UDPHeader;

public class NatSessionManager2 {

    static final int MAX_SESSION_COUNT = 60;
    static final long SESSION_TIMEOUT_NS = 60 * 1000000000L;
    static final SparseArray<NatSession2> Sessions = new SparseArray<>();

    public static NatSession2 getSession(int portKey) {
        NatSession2 session = Sessions.get(portKey);
        if (session != null) {
            session.LastNanoTime = System.nanoTime();
        }
        return session;
    }

    public static NatSession2 getSession(IPHeader ipHeader, UDPHeader udpHeader) {
        // Ports arrive as signed shorts, so each is masked first; 0xFFFF would otherwise multiply
        // as -1 rather than 65535. The int product wraps on overflow.
        int portKey = (ipHeader.getSourceIP() * (udpHeader.getSourcePort() & 0xFFFF) * ipHeader.getDestinationIP() * (udpHeader.getDestinationPort() & 0xFFFF));
        NatSession2 session = Sessions.get(portKey);
        if (session != null) {
            session.LastNanoTime = System.nanoTime();
        }
        return Sessions.get(portKey);
    }

    public static int getSessionCount() {
        return Sessions.size();
    }

    /**
     * Walks from the end so that removeAt(i) only shifts entries already checked.
     */
    static void clearExpiredSessions() {
        long now = System.nanoTime();
        for (int i = Sessions.size() - 1; i >= 0; i--) {
            NatSession2 session = Sessions.valueAt(i);
            if (now - session.LastNanoTime > SESSION_TIMEOUT_NS) {
                Sessions.removeAt(i);
            }
        }
    }

    public static NatSession2 createSession(IPHeader ipHeader, UDPHeader udpHeader) {
        // Expired sessions are purged only once more than 60 are held, and live ones are never
        // evicted, so the count can stay above the limit.
        if (Sessions.size() > MAX_SESSION_COUNT) {
            clearExpiredSessions();
        }

        short sourcePort = udpHeader.getSourcePort();
        short destinationPort = udpHeader.getDestinationPort();
        NatSession2 session = new NatSession2(ipHeader.getSourceIP(), sourcePort & 0xFFFF,
                ipHeader.getDestinationIP(), destinationPort & 0xFFFF);

        int portKey = session.getKey();
        session.LastNanoTime = System.nanoTime();
        // put replaces any session already stored under the same key.
        Sessions.put(portKey, session);
        return session;
    }
}
