package com.tencent.qnet.core;

import android.util.Log;

import com.tencent.qnet.global.GlobalSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * Local TCP proxy. LocalVpnService rewrites each TCP packet of the target app to go to this
 * server's port, keeping the app's source port, so the system hands the connection to this
 * server. The port of an accepted connection finds its NatSession, and a TcpTunnel relays the
 * connection to the real server over a protected socket. One thread runs every channel on one
 * selector.
 */
public class TcpProxyServer implements Runnable {

    // Shared by every tunnel; only the selector thread touches it.
    static final ByteBuffer GL_BUFFER = ByteBuffer.allocate(20000);

    public boolean Stopped;
    public short Port;

    private Selector m_Selector;
    private ServerSocketChannel m_ServerSocketChannel;
    private Thread m_ServerThread;

    public TcpProxyServer(int port) throws IOException {
        m_Selector = Selector.open();
        m_ServerSocketChannel = ServerSocketChannel.open();
        m_ServerSocketChannel.configureBlocking(false);
        m_ServerSocketChannel.socket().bind(new InetSocketAddress(port));
        m_ServerSocketChannel.register(m_Selector, SelectionKey.OP_ACCEPT);
        Port = (short) m_ServerSocketChannel.socket().getLocalPort();
        Log.d(GlobalSettings.LOG_TAG, String.format("TCP proxy listens on %d", Port & 0xFFFF));
    }

    public void start() {
        m_ServerThread = new Thread(this);
        m_ServerThread.setName("TcpProxyServerThread");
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
                m_Selector.select();
                Iterator<SelectionKey> keyIterator = m_Selector.selectedKeys().iterator();
                while (keyIterator.hasNext()) {
                    SelectionKey key = keyIterator.next();
                    keyIterator.remove();
                    if (!key.isValid()) {
                        continue;
                    }
                    if (key.isAcceptable()) {
                        onAccepted();
                    } else {
                        TcpTunnel tunnel = (TcpTunnel) key.attachment();
                        if (key.isConnectable()) {
                            tunnel.onConnectable(key);
                        } else {
                            // A key can be both readable and writable; a write that fails
                            // disposes the tunnel and so invalidates the key.
                            if (key.isWritable()) {
                                tunnel.onWritable(key);
                            }
                            if (key.isValid() && key.isReadable()) {
                                tunnel.onReadable(key);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            for (SelectionKey key : m_Selector.keys()) {
                if (key.attachment() instanceof TcpTunnel) {
                    ((TcpTunnel) key.attachment()).dispose();
                }
            }
            try {
                m_ServerSocketChannel.close();
                m_Selector.close();
            } catch (Exception e) {
            }
            Stopped = true;
        }
    }

    private void onAccepted() {
        SocketChannel localChannel = null;
        try {
            localChannel = m_ServerSocketChannel.accept();
            if (localChannel == null) {
                return;
            }
            int portKey = localChannel.socket().getPort();
            NatSession session = NatSessionManager.getSession(portKey);
            if (session == null) {
                // Not a connection the VPN rewrote.
                localChannel.close();
                return;
            }
            TcpTunnel tunnel = new TcpTunnel(session, localChannel, m_Selector);
            try {
                tunnel.connect();
            } catch (Exception e) {
                tunnel.dispose();
                throw e;
            }
        } catch (Exception e) {
            Log.e(GlobalSettings.LOG_TAG, "TCP proxy: " + e);
        }
    }
}
