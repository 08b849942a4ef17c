package com.tencent.qnet.core;

/**
 * One TCP connection of the target app, keyed by the app's source port.
 */
public class NatSession {
    public int LocalIP;
    public int LocalPort;
    public int RemoteIP;
    public int RemotePort;
    public long LastNanoTime;

    public NatSession(int localIP, int localPort, int remoteIP, int remotePort) {
        LocalIP = localIP;
        LocalPort = localPort;
        RemoteIP = remoteIP;
        RemotePort = remotePort;
    }

    public int getKey() {
        return LocalPort;
    }
}
