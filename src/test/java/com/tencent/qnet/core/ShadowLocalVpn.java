package com.tencent.qnet.core;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's VPN host, which these machines lack. establish() hands the service a
 * loopback UDP socket as its VPN interface, one IP packet per datagram; the test holds the other
 * end (a Tunnel) and plays the target app and the system. protect(...) always succeeds.
 * Use: {@code @Config(shadows = {ShadowLocalVpn.class, ShadowLocalVpn.ShadowBuilder.class})},
 * start LocalVpnService, then {@code ShadowLocalVpn.awaitTunnel(ms)}.
 * Like a real non-blocking interface, the service's read returns with nothing now and then
 * (an empty datagram every 100 ms), so it notices IsRunning being cleared.
 * Needs --add-opens java.base/java.io (in the pom's argLine) and Linux's /proc.
 */
@Implements(VpnService.class)
public class ShadowLocalVpn extends ShadowVpnService {

    private static Tunnel sTunnel;
    /** Set by a test to play a device that refuses the interface: establish() then gives null. */
    public static boolean sRefused;

    @Implementation
    protected boolean protect(int socket) {
        return true;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }

    /** The tunnel of the last establish(), waiting up to timeoutMs for it; null if none came. */
    public static synchronized Tunnel awaitTunnel(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while ((sTunnel == null || sTunnel.m_Taken) && System.currentTimeMillis() < end) {
            ShadowLocalVpn.class.wait(10);
        }
        if (sTunnel == null || sTunnel.m_Taken) {
            return null;
        }
        sTunnel.m_Taken = true;
        return sTunnel;
    }

    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private VpnService.Builder m_Builder;
        private final List<String> m_Allowed = new ArrayList<>();

        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) {
            m_Allowed.add(packageName);
            return m_Builder;
        }

        /** Like the device, a new interface replaces the previous one, which is closed. */
        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            if (sRefused) {
                return null;
            }
            synchronized (ShadowLocalVpn.class) {
                if (sTunnel != null) {
                    sTunnel.close();
                }
                sTunnel = new Tunnel(m_Allowed);
                ShadowLocalVpn.class.notifyAll();
                return new ParcelFileDescriptor(sTunnel.m_Fd);
            }
        }
    }

    /** The system's end of the VPN interface. */
    public static class Tunnel {
        public final List<String> AllowedApplications;
        private final DatagramChannel m_Vpn;
        private final DatagramChannel m_System;
        private final FileDescriptor m_Fd;
        private volatile boolean m_Closed;
        private boolean m_Taken;

        Tunnel(List<String> allowed) throws Exception {
            AllowedApplications = new ArrayList<>(allowed);
            m_System = DatagramChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress("127.0.0.1", 0));
            m_Vpn = DatagramChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress("127.0.0.1", 0));
            // Connected, so the service's plain write(2) reaches the system end.
            m_Vpn.connect(m_System.getLocalAddress());
            m_Fd = fileDescriptorOf(((InetSocketAddress) m_Vpn.getLocalAddress()).getPort());
            Thread ticker = new Thread() {
                @Override
                public void run() {
                    try {
                        while (!m_Closed) {
                            m_System.send(ByteBuffer.allocate(0), m_Vpn.getLocalAddress());
                            Thread.sleep(100);
                        }
                    } catch (Exception e) {
                    }
                }
            };
            ticker.setDaemon(true);
            ticker.start();
        }

        /** Puts an IP packet into the VPN interface, as the target app or the system sends it. */
        public void write(byte[] packet) throws IOException {
            m_System.send(ByteBuffer.wrap(packet), m_Vpn.getLocalAddress());
        }

        /** The next IP packet the service wrote into the interface, or null after timeoutMs. */
        public byte[] read(long timeoutMs) throws IOException {
            byte[] buf = new byte[65536];
            java.net.DatagramPacket packet = new java.net.DatagramPacket(buf, buf.length);
            m_System.socket().setSoTimeout((int) timeoutMs);
            try {
                m_System.socket().receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            }
            return Arrays.copyOf(buf, packet.getLength());
        }

        void close() throws IOException {
            m_Closed = true;
            m_System.close();
            m_Vpn.close();
        }

        /**
         * The descriptor behind a UDP socket on 127.0.0.1:port, found through /proc: the socket's
         * inode by its port in /proc/self/net/udp, then the fd that links to that inode.
         */
        private static FileDescriptor fileDescriptorOf(int port) throws Exception {
            List<String> inodes = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get("/proc/self/net/udp"))) {
                String[] f = line.trim().split("\\s+");
                if (f[1].endsWith(String.format(":%04X", port))) {
                    inodes.add("socket:[" + f[9] + "]");
                }
            }
            try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
                for (Path fd : fds) {
                    try {
                        if (inodes.contains(Files.readSymbolicLink(fd).toString())) {
                            Constructor<FileDescriptor> c = FileDescriptor.class.getDeclaredConstructor(int.class);
                            c.setAccessible(true);
                            return c.newInstance(Integer.parseInt(fd.getFileName().toString()));
                        }
                    } catch (IOException e) {
                        // closed meanwhile
                    }
                }
            }
            throw new IOException("no descriptor for UDP port " + port);
        }
    }
}
