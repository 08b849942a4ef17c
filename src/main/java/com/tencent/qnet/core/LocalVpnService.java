package com.tencent.qnet.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.tencent.qnet.R;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.ServerHelper;
import com.tencent.qnet.net.DelayThread;
import com.tencent.qnet.net.NetConfigChange;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.net.StatManager;
import com.tencent.qnet.pcap.EthernetHeader;
import com.tencent.qnet.pcap.PcapDataHeader;
import com.tencent.qnet.pcap.PcapDump;
import com.tencent.qnet.tcpip.CommonMethods;
import com.tencent.qnet.tcpip.IPHeader;
import com.tencent.qnet.tcpip.TCPHeader;
import com.tencent.qnet.tcpip.UDPHeader;
import com.tencent.qnet.ui.AppInfo;
import com.tencent.qnet.ui.AppProxyManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local VPN that carries the target app's traffic. Every IPv4 TCP or UDP packet the app sends
 * is rewritten to a local proxy (TcpProxyServer, UdpProxyServer) and written back into the VPN,
 * where the system hands it to that proxy; the proxy relays it to the real server over a
 * protected socket. The answers come back through the VPN from the proxy and are rewritten to
 * look as if they came from the real server. Each rewritten packet goes through DelayThread,
 * which applies NetworkConfig's delay, loss and bandwidth, while the test is active.
 * IsRunning is the switch: MainActivity clears it to stop, and the VPN thread then shuts down.
 */
public class LocalVpnService extends VpnService implements Runnable {

    public static LocalVpnService Instance;
    public static volatile boolean IsRunning = false;
    // Conditions apply while set; the floating window's pause button clears it.
    public static volatile boolean IsActive = true;

    // The VPN interface's own address: the target app sends from it and the proxies answer from it.
    private static final String LOCAL_IP_STRING = "10.8.0.2";
    private static final int LOCAL_IP = CommonMethods.ipStringToInt(LOCAL_IP_STRING);
    private static final int MTU = 1500;

    private static ConcurrentHashMap<onStatusChangedListener, Object> m_OnStatusChangedListeners = new ConcurrentHashMap<onStatusChangedListener, Object>();

    private Thread m_VPNThread;
    private ParcelFileDescriptor m_VPNInterface;
    private FileOutputStream m_VPNOutputStream;
    private TcpProxyServer m_TcpProxyServer;
    private UdpProxyServer m_UdpProxyServer;
    private IcmpServer m_IcmpServer;
    private PcapDump m_PcapDump;

    private Handler m_Handler;
    private byte[] m_Packet;
    private IPHeader m_IPHeader;
    private TCPHeader m_TCPHeader;
    private UDPHeader m_UDPHeader;

    public LocalVpnService() {
        m_Handler = new Handler(Looper.getMainLooper());
        m_Packet = new byte[20000];
        m_IPHeader = new IPHeader(m_Packet, 0);
        m_TCPHeader = new TCPHeader(m_Packet, 20);
        m_UDPHeader = new UDPHeader(m_Packet, 20);
        Instance = this;
    }

    public interface onStatusChangedListener {
        void onStatusChanged(String status, Boolean isRunning);

        void onLogReceived(String logString);
    }

    public static void addOnStatusChangedListener(onStatusChangedListener listener) {
        if (!m_OnStatusChangedListeners.containsKey(listener)) {
            m_OnStatusChangedListeners.put(listener, 1);
        }
    }

    public static void removeOnStatusChangedListener(onStatusChangedListener listener) {
        if (m_OnStatusChangedListeners.containsKey(listener)) {
            m_OnStatusChangedListeners.remove(listener);
        }
    }

    /**
     * Listeners are called on the main thread, whichever thread reports.
     */
    private void onStatusChanged(final String status, final boolean isRunning) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                for (onStatusChangedListener listener : m_OnStatusChangedListeners.keySet()) {
                    listener.onStatusChanged(status, isRunning);
                }
            }
        });
    }

    private void writeLog(final String format, Object... args) {
        final String logString = String.format(format, args);
        Log.i(GlobalSettings.LOG_TAG, logString);
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                for (onStatusChangedListener listener : m_OnStatusChangedListeners.keySet()) {
                    listener.onLogReceived(logString);
                }
            }
        });
    }

    /**
     * The averaged ping to the busiest remote address; 0 while unknown or without IcmpServer.
     */
    public int getPing() {
        return m_IcmpServer != null ? m_IcmpServer.get_effective_ping() : 0;
    }

    /**
     * The last raw ping reading to the busiest remote address.
     */
    public int getRealPing() {
        return m_IcmpServer != null ? m_IcmpServer.get_ping() : 0;
    }

    public FileOutputStream getVPNOutputStream() {
        return m_VPNOutputStream;
    }

    /**
     * Writes one capture record: the record header, a made-up Ethernet header and the IP packet.
     * Called by the VPN thread and DelayThread's downward thread, so records never interleave.
     */
    public synchronized void dumpIp(IPHeader ipHeader) {
        int len = ipHeader.getTotalLength();
        PcapDataHeader dataHeader = new PcapDataHeader();
        dataHeader.writeTimestamp();
        dataHeader.writeLen(len);
        m_PcapDump.write(dataHeader.getBuff());
        m_PcapDump.write(EthernetHeader.getDefault().getBuff());
        m_PcapDump.write(ipHeader.m_Data, ipHeader.m_Offset, len);
    }

    /**
     * Every start request sets IsRunning; the VPN thread is started once per run.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IsRunning = true;
        if (m_VPNThread == null) {
            m_VPNThread = new Thread(this, "VPNServiceThread");
            m_VPNThread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void run() {
        try {
            m_VPNInterface = establishVPN();
            m_VPNOutputStream = new FileOutputStream(m_VPNInterface.getFileDescriptor());

            StatManager.Instance.reset();
            m_TcpProxyServer = new TcpProxyServer(0);
            m_TcpProxyServer.start();
            m_UdpProxyServer = new UdpProxyServer(0);
            m_UdpProxyServer.start();
            startIcmpServer();
            DelayThread.Instance.Start();
            NetConfigChange.Instance.start();

            if (GlobalSettings.getInstance().dumpPcap()) {
                m_PcapDump = new PcapDump(AppProxyManager.Instance.getProxyApp().getPkgName());
                m_PcapDump.open();
                PcapDump.DUMP = true;
            }

            onStatusChanged(getString(R.string.app_name) + " started", true);
            writeLog("VPN %s started, TCP proxy port %d, UDP proxy port %d", LOCAL_IP_STRING,
                    m_TcpProxyServer.Port & 0xFFFF, m_UdpProxyServer.Port & 0xFFFF);

            runVPN();
        } catch (Exception e) {
            e.printStackTrace();
            writeLog("VPN error: %s", e);
        } finally {
            dispose();
        }
    }

    /**
     * Routes all IPv4 of the target app and of this app (so its own sockets use the tunnel unless
     * protected) through the VPN.
     */
    private ParcelFileDescriptor establishVPN() throws Exception {
        AppInfo app = AppProxyManager.Instance.getProxyApp();
        Builder builder = new Builder();
        builder.setMtu(MTU);
        builder.addAddress(InetAddress.getByName(LOCAL_IP_STRING), 32);
        builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
        builder.addAllowedApplication(app.getPkgName());
        builder.addAllowedApplication(getPackageName());
        builder.setSession(app.getAppLabel());
        return builder.establish();
    }

    /**
     * Without the native library IcmpServer cannot load; the VPN then runs without ping.
     */
    private void startIcmpServer() {
        try {
            m_IcmpServer = new IcmpServer();
            m_IcmpServer.start();
        } catch (Throwable e) {
            m_IcmpServer = null;
            Log.e(GlobalSettings.LOG_TAG, "IcmpServer unavailable: " + e);
        }
    }

    /**
     * The interface is non-blocking, so a read returns at once with nothing when no packet waits;
     * the loop then sleeps briefly and checks IsRunning again.
     */
    private void runVPN() throws Exception {
        FileInputStream in = new FileInputStream(m_VPNInterface.getFileDescriptor());
        while (IsRunning) {
            int size = in.read(m_Packet);
            if (size > 0) {
                onIPPacketReceived(m_IPHeader);
            } else {
                Thread.sleep(20);
            }
        }
    }

    void onIPPacketReceived(IPHeader ipHeader) throws IOException {
        // Only the app's own address is translated; anything else is dropped.
        if (ipHeader.getSourceIP() != LOCAL_IP) {
            return;
        }
        switch (ipHeader.getProtocol()) {
            case IPHeader.TCP:
                m_TCPHeader.m_Offset = ipHeader.getHeaderLength();
                onTcpPacketReceived(ipHeader, m_TCPHeader);
                break;
            case IPHeader.UDP:
                m_UDPHeader.m_Offset = ipHeader.getHeaderLength();
                onUdpPacketReceived(ipHeader, m_UDPHeader);
                break;
            default:
                break;
        }
    }

    private void onTcpPacketReceived(IPHeader ipHeader, TCPHeader tcpHeader) throws IOException {
        if (tcpHeader.getSourcePort() == m_TcpProxyServer.Port) {
            // From the proxy to the app: the proxy answered the server's address and the app's
            // port, so the session is found by the destination port.
            NatSession session = NatSessionManager.getSession(tcpHeader.getDestinationPort() & 0xFFFF);
            if (session == null) {
                return;
            }
            ipHeader.setSourceIP(session.RemoteIP);
            tcpHeader.setSourcePort((short) session.RemotePort);
            ipHeader.setDestinationIP(session.LocalIP);
            CommonMethods.computeTCPChecksum(ipHeader, tcpHeader);

            StatManager.Instance.InPackage(session.RemoteIP, ipHeader.getTotalLength());
            sendPacket(ipHeader, false, NetworkConfig.Instance().isTCPActive() && !isQnetServer(session.RemoteIP));
        } else {
            // From the app: sent on to the proxy as coming from the server's address, with the
            // app's source port kept as the session key.
            int portKey = tcpHeader.getSourcePort() & 0xFFFF;
            NatSession session = NatSessionManager.getSession(portKey);
            if (session == null || session.RemoteIP != ipHeader.getDestinationIP()
                    || session.RemotePort != (tcpHeader.getDestinationPort() & 0xFFFF)) {
                session = NatSessionManager.createSession(ipHeader, tcpHeader);
            }
            ipHeader.setSourceIP(session.RemoteIP);
            ipHeader.setDestinationIP(LOCAL_IP);
            tcpHeader.setDestinationPort(m_TcpProxyServer.Port);
            CommonMethods.computeTCPChecksum(ipHeader, tcpHeader);

            StatManager.Instance.OutPackage(session.RemoteIP, ipHeader.getTotalLength());
            sendPacket(ipHeader, true, NetworkConfig.Instance().isTCPActive() && !isQnetServer(session.RemoteIP));
        }
    }

    private void onUdpPacketReceived(IPHeader ipHeader, UDPHeader udpHeader) throws IOException {
        if (udpHeader.getSourcePort() == m_UdpProxyServer.Port) {
            // From the proxy to the app: UdpTunnel answers to the session key as an address.
            UdpNatSession session = UdpNatSessionManager.getSession(ipHeader.getDestinationIP());
            if (session == null) {
                return;
            }
            ipHeader.setSourceIP(session.RemoteIP);
            udpHeader.setSourcePort((short) session.RemotePort);
            ipHeader.setDestinationIP(session.LocalIP);
            udpHeader.setDestinationPort((short) session.LocalPort);
            CommonMethods.computeUDPChecksum(ipHeader, udpHeader);

            StatManager.Instance.InPackage(session.RemoteIP, ipHeader.getTotalLength());
            sendPacket(ipHeader, false, NetworkConfig.Instance().isUDPActive() && !isQnetServer(session.RemoteIP));
        } else {
            // From the app: sent on to the proxy from the session key, which is the address
            // UdpProxyServer looks the session up by; the port matches UdpTunnel's answers.
            UdpNatSession session = UdpNatSessionManager.getSession(ipHeader, udpHeader);
            if (session == null) {
                session = UdpNatSessionManager.createSession(ipHeader, udpHeader);
            }
            ipHeader.setSourceIP(session.getKey());
            udpHeader.setSourcePort((short) session.RemotePort);
            ipHeader.setDestinationIP(LOCAL_IP);
            udpHeader.setDestinationPort(m_UdpProxyServer.Port);
            CommonMethods.computeUDPChecksum(ipHeader, udpHeader);

            StatManager.Instance.OutPackage(session.RemoteIP, ipHeader.getTotalLength());
            sendPacket(ipHeader, true, NetworkConfig.Instance().isUDPActive() && !isQnetServer(session.RemoteIP));
        }
    }

    /**
     * This app's own server (ServerHelper.QNET_SERVER_IP) is never degraded.
     */
    private boolean isQnetServer(int ip) {
        int[] servers = ServerHelper.QNET_SERVER_IP;
        if (servers != null) {
            for (int server : servers) {
                if (server == ip) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Conditioned packets go through DelayThread (up from the app, down to it), which may drop or
     * hold them and captures the downward ones; the rest are written at once.
     */
    private void sendPacket(IPHeader ipHeader, boolean up, boolean protocolActive) throws IOException {
        int len = ipHeader.getTotalLength();
        if (IsActive && protocolActive) {
            DelayThread.Instance.Send(ipHeader.m_Data, ipHeader.m_Offset, len, up, 0);
        } else {
            if (!up && PcapDump.DUMP) {
                dumpIp(ipHeader);
            }
            m_VPNOutputStream.write(ipHeader.m_Data, ipHeader.m_Offset, len);
        }
    }

    /**
     * Stops everything started by run, in reverse order, then the service itself.
     */
    private void dispose() {
        if (PcapDump.DUMP) {
            PcapDump.DUMP = false;
            m_PcapDump.close();
        }
        NetConfigChange.Instance.stop();
        DelayThread.Instance.Stop();
        if (m_IcmpServer != null) {
            m_IcmpServer.stop();
        }
        if (m_UdpProxyServer != null) {
            m_UdpProxyServer.stop();
        }
        if (m_TcpProxyServer != null) {
            m_TcpProxyServer.stop();
        }
        try {
            if (m_VPNInterface != null) {
                m_VPNInterface.close();
            }
        } catch (Exception e) {
        }

        IsRunning = false;
        m_VPNThread = null;
        onStatusChanged(getString(R.string.app_name) + " stopped", false);
        writeLog("VPN stopped");
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // A service destroyed from outside ends its VPN thread as well.
        if (m_VPNThread != null) {
            IsRunning = false;
        }
        super.onDestroy();
    }
}
