package com.tencent.qnet.core;

import android.util.Log;
import android.util.SparseArray;

import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.tcpip.CommonMethods;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

/**
 * Local UDP proxy. LocalVpnService rewrites each datagram of the target app to come from its
 * session key (as an IPv4 address) and to go to this server's port; the system then delivers it
 * here. The sender's address finds the session, and a UdpTunnel per session relays the datagram
 * to the real server over a protected socket. Answers leave through this channel towards the key,
 * back into the VPN, where LocalVpnService turns them into the server's answer.
 * One thread runs every channel on one selector.
 */
public class UdpProxyServer implements Runnable {

    // Shared by the server and every tunnel; only the selector thread touches it.
    public static final ByteBuffer GL_BUFFER = ByteBuffer.allocate(20000);
    public static final SparseArray<UdpTunnel> Tunnels = new SparseArray<>();

    public boolean Stopped;
    public short Port;

    private Selector m_Selector;
    private DatagramChannel m_ServerChannel;
    private Thread m_ServerThread;
    // The session of each tunnel, to close tunnels whose app side went quiet.
    private SparseArray<UdpNatSession> m_TunnelSessions = new SparseArray<>();
    private long m_LastCheckNanoTime;

    public UdpProxyServer(int port) throws IOException {
        m_Selector = Selector.open();
        m_ServerChannel = DatagramChannel.open();
        m_ServerChannel.configureBlocking(false);
        m_ServerChannel.socket().bind(new InetSocketAddress(port));
        m_ServerChannel.register(m_Selector, SelectionKey.OP_READ);
        Port = (short) m_ServerChannel.socket().getLocalPort();
        Log.d(GlobalSettings.LOG_TAG, String.format("UDP proxy listens on %d", Port & 0xFFFF));
    }

    public void start() {
        m_ServerThread = new Thread(this);
        m_ServerThread.setName("UdpProxyServerThread");
        m_ServerThread.start();
    }

    /**
     * The selector thread notices the flag, closes every tunnel and the server channel.
     */
    public void stop() {
        Stopped = true;
        m_Selector.wakeup();
    }

    @Override
    public void run() {
        try {
            while (!Stopped) {
                m_Selector.select(1000);
                Iterator<SelectionKey> keyIterator = m_Selector.selectedKeys().iterator();
                while (keyIterator.hasNext()) {
                    SelectionKey key = keyIterator.next();
                    keyIterator.remove();
                    if (!key.isValid()) {
                        continue;
                    }
                    Object attachment = key.attachment();
                    if (attachment instanceof UdpTunnel) {
                        UdpTunnel tunnel = (UdpTunnel) attachment;
                        if (key.isReadable()) {
                            tunnel.onReadable(key);
                        } else if (key.isWritable()) {
                            tunnel.onWritable(key);
                        }
                    } else if (key.isReadable()) {
                        onReceived();
                    }
                }
                closeIdleTunnels();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            for (int i = Tunnels.size() - 1; i >= 0; i--) {
                Tunnels.valueAt(i).dispose();
            }
            m_TunnelSessions.clear();
            try {
                m_ServerChannel.close();
                m_Selector.close();
            } catch (Exception e) {
            }
            Stopped = true;
        }
    }

    private void onReceived() {
        ByteBuffer buffer = GL_BUFFER;
        buffer.clear();
        try {
            InetSocketAddress from = (InetSocketAddress) m_ServerChannel.receive(buffer);
            if (from == null) {
                return;
            }
            buffer.flip();

            int key = CommonMethods.ipStringToInt(from.getAddress().getHostAddress());
            UdpTunnel tunnel = Tunnels.get(key);
            if (tunnel == null) {
                // Datagrams from a sender that is no session key are dropped.
                UdpNatSession session = UdpNatSessionManager.getSession(key);
                if (session == null) {
                    return;
                }
                tunnel = new UdpTunnel(session, m_ServerChannel);
                try {
                    tunnel.connect(m_Selector);
                } catch (Exception e) {
                    tunnel.dispose();
                    throw e;
                }
                Tunnels.put(key, tunnel);
                m_TunnelSessions.put(key, session);
            }
            tunnel.write(buffer, true);
        } catch (Exception e) {
            Log.e(GlobalSettings.LOG_TAG, "UDP proxy: " + e);
        }
    }

    /**
     * Once a second, closes the tunnels that were disposed elsewhere or whose app side sent
     * nothing for UdpNatSessionManager's session timeout, so channels do not pile up.
     */
    private void closeIdleTunnels() {
        long now = System.nanoTime();
        if (now - m_LastCheckNanoTime < 1000000000L) {
            return;
        }
        m_LastCheckNanoTime = now;
        for (int i = m_TunnelSessions.size() - 1; i >= 0; i--) {
            int key = m_TunnelSessions.keyAt(i);
            UdpTunnel tunnel = Tunnels.get(key);
            if (tunnel == null) {
                m_TunnelSessions.removeAt(i);
            } else if (now - m_TunnelSessions.valueAt(i).LastNanoTime > UdpNatSessionManager.SESSION_TIMEOUT_NS) {
                tunnel.dispose();
                m_TunnelSessions.removeAt(i);
            }
        }
    }
}
