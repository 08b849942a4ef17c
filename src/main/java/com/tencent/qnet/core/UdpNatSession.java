package com.tencent.qnet.core;

/**
 * One UDP flow of the target app: its own address (Local) and the server it talks to (Remote).
 * Ports are unsigned, 0 to 65535.
 */
public class UdpNatSession {
    public int LocalIP;
    public int LocalPort;
    public int RemoteIP;
    public int RemotePort;
    public long LastNanoTime;

    public UdpNatSession(int localIP, int localPort, int remoteIP, int remotePort) {
        LocalIP = localIP;
        LocalPort = localPort;
        RemoteIP = remoteIP;
        RemotePort = remotePort;
    }

    /**
     * The product UdpNatSessionManager.getSession computes from a packet's headers, wrapping like
     * it. Rendered as an IPv4 address it is the fake source that tells UdpProxyServer which
     * session a datagram belongs to.
     */
    public int getKey() {
        return LocalIP * LocalPort * RemoteIP * RemotePort;
    }
}
