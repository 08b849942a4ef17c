package com.tencent.qnet.core;

import android.util.Log;

import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.tcpip.CommonMethods;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Relays one TCP connection of the target app: the local channel was accepted by TcpProxyServer,
 * the remote channel is a protected connection to the real server. Bytes read on one side are
 * written to the other; what the other side cannot take yet is kept, and reading the first side
 * pauses until it is written. An end of stream is passed on as a shutdown of output, and the
 * tunnel closes once both sides ended or either fails.
 */
public class TcpTunnel {

    public static long SessionCount;

    private NatSession m_session;
    private Selector m_Selector;
    private SocketChannel m_LocalChannel;
    private SocketChannel m_RemoteChannel;
    private ByteBuffer m_ToLocalRemain;
    private ByteBuffer m_ToRemoteRemain;
    private boolean m_LocalEnded;
    private boolean m_RemoteEnded;
    private boolean m_Disposed;

    public TcpTunnel(NatSession session, SocketChannel localChannel, Selector selector) throws IOException {
        m_session = session;
        m_Selector = selector;
        m_LocalChannel = localChannel;
        m_LocalChannel.configureBlocking(false);
        m_RemoteChannel = SocketChannel.open();
        m_RemoteChannel.configureBlocking(false);
        SessionCount++;
    }

    public void connect() throws Exception {
        // 阻止数据转发到 VPN 本地
        if (LocalVpnService.Instance.protect(m_RemoteChannel.socket())) {
            m_RemoteChannel.register(m_Selector, SelectionKey.OP_CONNECT, this);
            m_RemoteChannel.connect(new InetSocketAddress(CommonMethods.ipIntToString(m_session.RemoteIP), m_session.RemotePort));
        } else {
            throw new Exception("VPN protect socket failed.");
        }
    }

    public void onConnectable(SelectionKey key) {
        try {
            if (m_RemoteChannel.finishConnect()) {
                m_LocalChannel.register(m_Selector, 0, this);
                updateInterest();
                Log.d(GlobalSettings.LOG_TAG, String.format("[TCP] [connected] [%s:%d]",
                        CommonMethods.ipIntToString(m_session.RemoteIP), m_session.RemotePort));
            }
        } catch (Exception e) {
            dispose();
        }
    }

    public void onReadable(SelectionKey key) {
        boolean fromLocal = key.channel() == m_LocalChannel;
        SocketChannel to = fromLocal ? m_RemoteChannel : m_LocalChannel;
        try {
            ByteBuffer buffer = TcpProxyServer.GL_BUFFER;
            buffer.clear();
            int readBytes = ((SocketChannel) key.channel()).read(buffer);
            if (readBytes < 0) {
                if (fromLocal) {
                    m_LocalEnded = true;
                } else {
                    m_RemoteEnded = true;
                }
                passEnd();
                return;
            }
            buffer.flip();
            while (buffer.hasRemaining() && to.write(buffer) > 0) {
            }
            if (buffer.hasRemaining()) {
                // Copied because the shared buffer is reused by the next read.
                ByteBuffer remain = ByteBuffer.allocate(buffer.remaining());
                remain.put(buffer);
                remain.flip();
                if (fromLocal) {
                    m_ToRemoteRemain = remain;
                } else {
                    m_ToLocalRemain = remain;
                }
            }
            updateInterest();
        } catch (Exception e) {
            dispose();
        }
    }

    public void onWritable(SelectionKey key) {
        boolean toLocal = key.channel() == m_LocalChannel;
        ByteBuffer remain = toLocal ? m_ToLocalRemain : m_ToRemoteRemain;
        try {
            if (remain != null) {
                while (remain.hasRemaining() && ((SocketChannel) key.channel()).write(remain) > 0) {
                }
                if (!remain.hasRemaining()) {
                    if (toLocal) {
                        m_ToLocalRemain = null;
                    } else {
                        m_ToRemoteRemain = null;
                    }
                }
            }
            passEnd();
        } catch (Exception e) {
            dispose();
        }
    }

    /**
     * Shuts down output towards a side once the other side ended and nothing is left for it, and
     * disposes when both sides ended.
     */
    private void passEnd() throws IOException {
        if (m_LocalEnded && m_ToRemoteRemain == null && !m_RemoteChannel.socket().isOutputShutdown()) {
            m_RemoteChannel.socket().shutdownOutput();
        }
        if (m_RemoteEnded && m_ToLocalRemain == null && !m_LocalChannel.socket().isOutputShutdown()) {
            m_LocalChannel.socket().shutdownOutput();
        }
        if (m_LocalEnded && m_RemoteEnded && m_ToLocalRemain == null && m_ToRemoteRemain == null) {
            dispose();
        } else {
            updateInterest();
        }
    }

    /**
     * A side is read while it has not ended and nothing read from it waits for the other side; a
     * side is written while something waits for it.
     */
    private void updateInterest() {
        m_LocalChannel.keyFor(m_Selector).interestOps(
                (!m_LocalEnded && m_ToRemoteRemain == null ? SelectionKey.OP_READ : 0)
                        | (m_ToLocalRemain != null ? SelectionKey.OP_WRITE : 0));
        m_RemoteChannel.keyFor(m_Selector).interestOps(
                (!m_RemoteEnded && m_ToLocalRemain == null ? SelectionKey.OP_READ : 0)
                        | (m_ToRemoteRemain != null ? SelectionKey.OP_WRITE : 0));
    }

    public void dispose() {
        // Runs once; close errors are ignored so both channels are closed.
        if (!m_Disposed) {
            m_Disposed = true;
            try {
                m_LocalChannel.close();
            } catch (Exception e) {
            }
            try {
                m_RemoteChannel.close();
            } catch (Exception e) {
            }
            SessionCount--;
        }
    }
}
