/*
 * Relays UDP traffic for one NAT session between a local channel and its own non-blocking remote
 * DatagramChannel. The owner calls connect with its selector, which protects the remote socket
 * from the VPN, registers it for reads with this tunnel as attachment, and connects it to the
 * session's remote address. Outgoing data goes through write, which stores anything left over and
 * switches to write interest until onWritable flushes it. Replies read in onReadable are sent back
 * through the local channel, and dispose removes the tunnel from UdpProxyServer.Tunnels and closes
 * the remote channel.
 */
package com.tencent.qnet.core;

import android.util.Log;

import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.tcpip.CommonMethods;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class UdpTunnel {

    public static long SessionCount;
    private UdpNatSession m_session;

    private Selector m_Selector;
    //发送给外部的信道
    private DatagramChannel m_RemoteChannel;
    //内接收到的信道
    private DatagramChannel m_localChannel;

    private boolean m_Disposed;

    private InetSocketAddress m_DestAddress;

    private InetSocketAddress m_LocalAddress;

    private InetSocketAddress m_KeyAddress;

    private ByteBuffer m_SendRemainBuffer;//发送剩余的数据

    public UdpTunnel(UdpNatSession session, DatagramChannel localChannel) {
        try {
            //按照socket协议配置
            DatagramChannel outerChannel = DatagramChannel.open();
            outerChannel.configureBlocking(false);
            m_session = session;
            m_RemoteChannel = outerChannel;
            m_localChannel = localChannel;
            m_DestAddress = new InetSocketAddress(CommonMethods.ipIntToString(m_session.RemoteIP), m_session.RemotePort);//目标服务器地址

            m_LocalAddress = new InetSocketAddress(CommonMethods.ipIntToString(m_session.LocalIP), m_session.LocalPort);//这个地址只是一个记录

            // The session key is turned into a dotted IP string and paired with the remote port;
            // replies are sent to this address.
            m_KeyAddress = new InetSocketAddress(CommonMethods.ipIntToString(session.getKey()), m_session.RemotePort);
            SessionCount++;
        } catch (Exception e) {
            // If opening the channel fails, the exception is only printed, the fields stay null
            // and SessionCount is not incremented.
            e.printStackTrace();
        }
    }

    public void connect(Selector selector) throws Exception {
        m_Selector = selector;//注册的selector

        // 阻止数据转发到 VPN 本地
        if (LocalVpnService.Instance.protect(m_RemoteChannel.socket())) {
            // Registration happens before connect, and the attachment lets the selector loop route
            // events back to this tunnel.
            m_RemoteChannel.register(m_Selector, SelectionKey.OP_READ, this);//注册监听读
            m_RemoteChannel.connect(m_DestAddress);
            log("create tunnel", "");
        } else {
            throw new Exception("VPN protect socket failed.");
        }
    }

    protected boolean write(ByteBuffer buffer, boolean copyRemainData) throws Exception {
        // Stops as soon as the channel accepts nothing, so the call never blocks.
        while (buffer.hasRemaining()) {//数据范围在0--limit值间
            int r = m_RemoteChannel.write(buffer);
            if (r == 0) {
                break;//本次无法写出更多数据
            }
        }

        if (buffer.hasRemaining()) {//数据不足一次，还剩有一些
            if (copyRemainData == true) {//需要再下次写之前处理这些剩余的数据,保存在缓冲
                if (m_SendRemainBuffer == null) {
                    // Sized from the first buffer's capacity and reused on later calls.
                    m_SendRemainBuffer = ByteBuffer.allocate(buffer.capacity());
                }

                m_SendRemainBuffer.clear();//清空缓冲
                m_SendRemainBuffer.put(buffer);//这里做了position移动
                m_SendRemainBuffer.flip();//变成要向外发送的数据，limit置为当前position，position置0
                // Re-registering replaces the interest set with OP_WRITE alone, so reads pause
                // until onWritable restores OP_READ.
                m_RemoteChannel.register(m_Selector, SelectionKey.OP_WRITE, this);//需要处理剩余的数据
            }
            return false;//没有发送完
        } else {
            return true;//发送完成
        }
    }

    public void onWritable(SelectionKey key) {
        try {
            // Passing false keeps the leftover in m_SendRemainBuffer with its position advanced,
            // so the next writable event resumes where this one stopped.
            boolean isSendComplete = write(m_SendRemainBuffer, false);
            if (isSendComplete) {//善后工作
                // Back to read interest only, so replies from the remote keep coming in.
                key.interestOps(SelectionKey.OP_READ);//取消写监听
            }
        } catch (Exception e) {
            dispose();
        }
    }

    protected void beginReceive() throws Exception {
        if (m_RemoteChannel.isBlocking()) {
            // register throws IllegalBlockingModeException on a blocking channel, so non-blocking
            // mode is ensured first.
            m_RemoteChannel.configureBlocking(false);
        }
        m_RemoteChannel.register(m_Selector, SelectionKey.OP_READ, this);//注册监听读
    }

    public void onReadable(SelectionKey key) {
        try {
            // The buffer is shared, so it is cleared before each read and the datagram must be
            // forwarded before another tunnel reads.
            ByteBuffer buffer = UdpProxyServer.GL_BUFFER;//从公用的缓冲区中拿
            buffer.clear();//置空
            int readBytes = m_RemoteChannel.read(buffer);//返回读取字节数
            if (readBytes > 0) {
                buffer.flip();

                if (buffer.hasRemaining()) {
                    m_localChannel.send(buffer, m_KeyAddress);// 这里掉头，向客户端返回
                }
            } else if (readBytes < 0) {

                dispose();
            }
        } catch (Exception ex) {
            dispose();
        }
    }

    public void dispose() {
        disposeInternal();
    }

    void disposeInternal() {
        // The flag keeps repeated calls from decrementing SessionCount twice or removing the map
        // entry again.
        if (m_Disposed == false) {
            UdpProxyServer.Tunnels.remove(m_session.getKey());

            try {
                // Closing the channel also cancels its selection key, and any close error is
                // ignored so cleanup still finishes.
                m_RemoteChannel.close();
            } catch (Exception ex) {
            }
            m_RemoteChannel = null;
            m_SendRemainBuffer = null;
            m_Selector = null;
            m_Disposed = true;
            SessionCount--;
        }
    }


    public DatagramChannel getChannel() {
        return m_RemoteChannel;
    }

    /**
     * Reads both ends from the remote socket, so it is only meaningful after connect has set the
     * remote address.
     */
    private void log(String method, String message) {
        String info = String.format("[UDP] [%s] [%s=>%s] [%d=>%d] [%s]", method,
                m_RemoteChannel.socket().getLocalAddress().getHostAddress(),
                ((InetSocketAddress) m_RemoteChannel.socket().getRemoteSocketAddress()).getHostString(),
                m_RemoteChannel.socket().getLocalPort(),
                m_RemoteChannel.socket().getPort(),
                message
        );
        Log.d(GlobalSettings.LOG_TAG, info);
    }
}
