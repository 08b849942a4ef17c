/*
 * Drives LocalVpnService end to end over the tunnel that ShadowLocalVpn gives it. applyProfile
 * loads delays and loss into NetworkConfig and NetConfigChange, and startVpn starts the service
 * and takes the tunnel. Tests then write hand-built IPv4 TCP and UDP packets and read what the
 * service writes back, checking timing, addresses, ports, payloads and checksums. For UDP, UdpFlow
 * owns the echo server and the system socket that carries the flow between the service's proxy and
 * the tunnel. stopVpn, which also runs after every test, clears IsRunning and waits until the
 * service stops itself.
 */
package com.tencent.qnet.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.net.DelayThread;
import com.tencent.qnet.net.NetConfigChange;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.net.StatManager;
import com.tencent.qnet.ui.AppInfo;
import com.tencent.qnet.ui.AppProxyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * The test plays the target app (writes its IP packets into the VPN, reads what comes back) and
 * the system (turns packets the service addressed to its proxies into real loopback sockets and
 * the proxies' answers back into packets). The real server is an echo server on 127.0.0.5.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalVpn.class, ShadowLocalVpn.ShadowBuilder.class})
public class LocalVpnServiceTest {
    // The server address is on loopback, so real sockets can bind to it.
    private static final int APP_IP = ip("10.8.0.2");
    private static final int SERVER_IP = ip("127.0.0.5");

    private ServiceController<LocalVpnService> controller;
    private ShadowLocalVpn.Tunnel tunnel;
    // Null until the first status arrives; afterwards it holds the last running flag reported.
    private Boolean reportedRunning;
    private final LocalVpnService.onStatusChangedListener listener = new LocalVpnService.onStatusChangedListener() {
        @Override
        public void onStatusChanged(String status, Boolean isRunning) {
            reportedRunning = isRunning;
        }

        @Override
        public void onLogReceived(String logString) {
        }
    };
    // The shared config that applyProfile writes and the service reads.
    private final NetworkConfig config = NetworkConfig.Instance();

    @Before
    public void setUp() throws Exception {
        // Makes com.example.game the proxied app; the TCP test checks that its package reaches the
        // allowed applications.
        new AppProxyManager(RuntimeEnvironment.getApplication())
                .setProxyApp(new AppInfo("com.example.game", "Game", null));
        // IsActive true means the profile's delays and loss apply;
        // pausedTestPassesPacketsUndelayed clears it.
        LocalVpnService.IsActive = true;
        // Screens that other tests left open in this sandbox still listen; they are not part of
        // these tests.
        Field listeners = LocalVpnService.class.getDeclaredField("m_OnStatusChangedListeners");
        listeners.setAccessible(true);
        ((Map<?, ?>) listeners.get(null)).clear();
    }

    @After
    public void tearDown() throws Exception {
        stopVpn();
    }

    /**
     * Applies a profile as MainActivity does: every NetworkConfig field from the profile's param
     * of that name (0 unless given), and the profile to NetConfigChange. TCP and UDP are covered.
     */
    private void applyProfile(int outDelay, int inDelay, int outRate) throws Exception {
        NetProfile profile = NetProfile.createNew();
        profile.UpdateTime = new Date();
        // First pass adds a "0" param for every public instance field, so the second pass finds a
        // value for each name.
        for (Field field : NetworkConfig.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                profile.addParam(field.getName(), "0");
            }
        }
        // Protocol is a bitmask; setting both bits makes the profile apply to TCP and UDP.
        profile.setParamIntValue("Protocol", NetworkConfig.TCP | NetworkConfig.UDP);
        profile.setParamIntValue("OutDelay", outDelay);
        profile.setParamIntValue("InDelay", inDelay);
        profile.setParamIntValue("OutRate", outRate);
        // Copies each param onto the singleton with setInt, so every public instance field must
        // accept an int.
        for (Field field : NetworkConfig.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setInt(config, profile.getParamIntValue(field.getName()));
            }
        }
        NetConfigChange.Instance.setCurrentProfile(profile);
    }

    private void startVpn() throws Exception {
        // The listener is added before the service is created, so the first status change reaches
        // it.
        LocalVpnService.addOnStatusChangedListener(listener);
        controller = Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 0);
        // establish() may come after startCommand returns, so the tunnel is awaited for up to 5 s.
        tunnel = ShadowLocalVpn.awaitTunnel(5000);
        assertNotNull(tunnel);
    }

    private void stopVpn() throws Exception {
        // Makes a second call a no-op, as in dumpPcapCapturesDownstreamPackets, which stops the
        // VPN itself before tearDown runs.
        if (controller == null) {
            return;
        }
        // Clearing IsRunning is the stop signal; then up to 500 rounds of 10 ms (5 s) are allowed
        // for stopSelf.
        LocalVpnService.IsRunning = false;
        for (int i = 0; i < 500 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Runs the status update posted to the main looper, so the listener has seen running
        // become false.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, reportedRunning);
        LocalVpnService.removeOnStatusChangedListener(listener);
        controller = null;
    }

    @Test
    public void tcpConnectionReachesServerAndBackWithProfileDelay() throws Exception {
        // 200 ms out and 300 ms in; the timing asserts allow 30 ms of slack for each.
        applyProfile(200, 300, 0);
        // The OS picks the port; the accept thread takes one connection and echoes exactly 4
        // bytes.
        ServerSocket echo = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.5"));
        new Thread(() -> {
            try (Socket s = echo.accept()) {
                s.getOutputStream().write(s.getInputStream().readNBytes(4));
            } catch (Exception e) {
            }
        }).start();
        startVpn();
        // The system's socket for the app's connection, bound first to get a free app port.
        Socket system = new Socket();
        system.bind(new InetSocketAddress("127.0.0.5", 0));
        int appPort = system.getLocalPort();
        int serverPort = echo.getLocalPort();
        assertTrue(tunnel.AllowedApplications.containsAll(Arrays.asList("com.example.game",
                RuntimeEnvironment.getApplication().getPackageName())));

        long start = System.currentTimeMillis();
        // Flags 0x02 is a bare SYN. The service sends the packet back toward the app's address, as
        // if from the server, but to a proxy port; that port is where the system socket then
        // connects.
        tunnel.write(tcp(APP_IP, appPort, SERVER_IP, serverPort, 0x02, new byte[0]));
        Packet syn = readPacket();
        assertTrue(System.currentTimeMillis() - start >= 200 - 30);
        assertEquals(SERVER_IP, syn.src);
        assertEquals(APP_IP, syn.dst);
        assertEquals(appPort, syn.srcPort);
        int proxyPort = syn.dstPort;
        // Lets the main looper deliver the running status before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, reportedRunning);

        system.connect(new InetSocketAddress("127.0.0.1", proxyPort));
        // Flags 0x18 is PSH|ACK carrying "ping"; its payload is then sent over the real socket to
        // the proxy, which reaches the echo server.
        tunnel.write(tcp(APP_IP, appPort, SERVER_IP, serverPort, 0x18, "ping".getBytes()));
        Packet data = readPacket();
        assertEquals("ping", new String(data.payload));
        system.getOutputStream().write(data.payload);
        byte[] echoed = system.getInputStream().readNBytes(4);

        start = System.currentTimeMillis();
        // Plays the proxy's reply coming out of the system: from the proxy port to the app port on
        // SERVER_IP. The service must rewrite it to come from the real server port, after at least
        // the 300 ms inbound delay.
        tunnel.write(tcp(APP_IP, proxyPort, SERVER_IP, appPort, 0x18, echoed));
        Packet reply = readPacket();
        assertTrue(System.currentTimeMillis() - start >= 300 - 30);
        assertEquals(SERVER_IP, reply.src);
        assertEquals(serverPort, reply.srcPort);
        assertEquals(APP_IP, reply.dst);
        assertEquals(appPort, reply.dstPort);
        assertEquals("ping", new String(reply.payload));
        system.close();
        echo.close();
    }

    @Test
    public void stopThenStartLeavesOneRampAndOneThreadPerDirection() throws Exception {
        applyProfile(0, 0, 0);
        // Each component is started, stopped and started again, so the counts below check that a
        // restart leaves no extra threads.
        NetConfigChange.Instance.start();
        DelayThread.Instance.Start();
        Thread.sleep(50);
        NetConfigChange.Instance.stop();
        NetConfigChange.Instance.start();
        DelayThread.Instance.Stop();
        DelayThread.Instance.Start();
        Thread.sleep(200);
        // One NetConfigChange thread and two DelayThread threads, one per direction; then both
        // stop, with up to 100 rounds of 10 ms allowed for them to end.
        assertEquals(1, threadsIn(NetConfigChange.class));
        assertEquals(2, threadsIn(DelayThread.class));
        NetConfigChange.Instance.stop();
        DelayThread.Instance.Stop();
        for (int i = 0; i < 100 && threadsIn(NetConfigChange.class) + threadsIn(DelayThread.class) > 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, threadsIn(NetConfigChange.class) + threadsIn(DelayThread.class));
    }

    // Counts live threads whose stack contains that class's run method, so threads are matched by
    // the code they run rather than by name.
    private static long threadsIn(Class<? extends Runnable> runnable) {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                f -> f.getClassName().equals(runnable.getName()) && f.getMethodName().equals("run"))).count();
    }

    @Test
    public void udpDatagramReachesServerAndBackWithProfileDelay() throws Exception {
        applyProfile(200, 300, 0);
        UdpFlow flow = new UdpFlow();
        startVpn();
        long start = System.currentTimeMillis();
        Packet reply = flow.exchange("ping");
        long elapsed = System.currentTimeMillis() - start;
        // The two delays add to 500 ms for the round trip, with 60 ms of slack.
        assertTrue(elapsed >= 500 - 60);
        assertEquals("ping", new String(reply.payload));
        // Counted per real server, which IcmpServer then pings.
        assertEquals(SERVER_IP, StatManager.Instance.get_main_ip());
        // The reply is counted once as inbound for the real server address.
        assertEquals(1, StatManager.Instance.IpInfo.get(SERVER_IP).InCount);
        flow.close();
    }

    @Test
    public void fullLossDropsPackets() throws Exception {
        // The third value is outRate; 100 drops every packet, so nothing comes back within 500 ms.
        applyProfile(0, 0, 100);
        UdpFlow flow = new UdpFlow();
        startVpn();
        tunnel.write(udp(APP_IP, flow.appPort, SERVER_IP, flow.serverPort, "ping".getBytes()));
        assertNull(tunnel.read(500));
        flow.close();
    }

    @Test
    public void pausedTestPassesPacketsUndelayed() throws Exception {
        // Delays of 1000 ms each way would show if applied; with IsActive false the round trip
        // must finish in under 1 s.
        applyProfile(1000, 1000, 0);
        LocalVpnService.IsActive = false;
        UdpFlow flow = new UdpFlow();
        startVpn();
        long start = System.currentTimeMillis();
        assertEquals("ping", new String(flow.exchange("ping").payload));
        assertTrue(System.currentTimeMillis() - start < 1000);
        flow.close();
    }

    @Test
    public void dumpPcapCapturesDownstreamPackets() throws Exception {
        // The setting is committed before the service starts, so the service sees it when it
        // starts.
        Context context = RuntimeEnvironment.getApplication();
        ((QnetApplication) context).getmSetting().edit()
                .putBoolean(GlobalSettings.KEY_DUMP_PCAP, true).commit();
        applyProfile(0, 100, 0);
        UdpFlow flow = new UdpFlow();
        startVpn();
        // The first answer goes through DelayThread, the second (paused) straight out.
        byte[] first = flow.exchange("one").raw;
        LocalVpnService.IsActive = false;
        byte[] second = flow.exchange("two").raw;
        // Stopped before the file is read, so the capture is finished.
        stopVpn();
        flow.close();

        // Exactly one capture file, named with the target app's package as a prefix.
        File[] files = context.getExternalCacheDir().listFiles((d, n) -> n.startsWith("com.example.game_") && n.endsWith(".pcap"));
        assertEquals(1, files.length);
        // Little-endian pcap global header: the magic number, version 2.4, then the link type at
        // offset 20.
        ByteBuffer pcap = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0xA1B2C3D4, pcap.getInt());
        assertEquals(2, pcap.getShort());
        assertEquals(4, pcap.getShort());
        pcap.position(20);
        assertEquals(1, pcap.getInt()); // Ethernet
        for (byte[] packet : new byte[][] {first, second}) {
            // Each record gives seconds near the current time, microseconds below 1,000,000, and
            // equal captured and original lengths of 14 plus the IP packet length, for the
            // Ethernet header placed in front.
            int seconds = pcap.getInt();
            assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 60);
            assertTrue(pcap.getInt() < 1000000);
            assertEquals(14 + packet.length, pcap.getInt());
            assertEquals(14 + packet.length, pcap.getInt());
            byte[] frame = new byte[14 + packet.length];
            pcap.get(frame);
            // EtherType 0x0800 (IPv4) sits at frame offset 12, and the rest of the frame is the
            // exact packet the app received.
            assertEquals(0x0800, ByteBuffer.wrap(frame, 12, 2).getShort());
            assertArrayEquals(packet, Arrays.copyOfRange(frame, 14, frame.length));
        }
        // Only the two answers sent down to the app are recorded; the upstream packets are not in
        // the file.
        assertEquals(0, pcap.remaining());
    }

    /**
     * A UDP echo server and the system's socket for one flow of the app. The app port is chosen
     * so that the session key (the address the proxy knows the flow by) is a 127/8 address.
     */
    private class UdpFlow {
        final DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.5", 0));
        final int serverPort = server.getLocalPort();
        DatagramSocket system;
        int appPort;
        int key;

        UdpFlow() throws Exception {
            for (appPort = 1024; system == null; appPort++) {
                key = APP_IP * appPort * SERVER_IP * serverPort;
                if ((key >>> 24) == 127 && key != SERVER_IP && (key & 0xFF) != 255) {
                    try {
                        system = new DatagramSocket(new InetSocketAddress(addr(key), serverPort));
                    } catch (Exception e) {
                        // in use; try the next port
                    }
                }
            }
            // The for loop's increment runs once more after the bind succeeds, so this steps back
            // to the port that worked.
            appPort--;
            // A 5 s receive timeout makes a lost datagram fail the test instead of hanging it.
            system.setSoTimeout(5000);
            // Echoes each datagram to its sender until the server socket is closed; receive then
            // throws and the thread ends.
            new Thread(() -> {
                byte[] buf = new byte[2000];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        server.receive(p);
                        server.send(new DatagramPacket(buf, p.getLength(), p.getSocketAddress()));
                    }
                } catch (Exception e) {
                }
            }).start();
        }

        /** The app sends text to the server; returns the answer the app gets. */
        Packet exchange(String text) throws Exception {
            // The service answers the app's datagram with a packet from the key address to a proxy
            // port. The system socket, bound at key:serverPort, relays the payload to that proxy
            // and receives the proxy's answer from the real server. That answer is then written
            // back into the tunnel as the proxy's outgoing packet.
            tunnel.write(udp(APP_IP, appPort, SERVER_IP, serverPort, text.getBytes()));
            Packet up = readPacket();
            assertEquals(key, up.src);
            assertEquals(serverPort, up.srcPort);
            assertEquals(APP_IP, up.dst);
            system.send(new DatagramPacket(up.payload, up.payload.length,
                    new InetSocketAddress("127.0.0.1", up.dstPort)));
            DatagramPacket answer = new DatagramPacket(new byte[2000], 2000);
            system.receive(answer);
            tunnel.write(udp(APP_IP, up.dstPort, key, serverPort,
                    Arrays.copyOf(answer.getData(), answer.getLength())));
            // The service must translate the packet back to appear from SERVER_IP:serverPort and
            // go to the app's own port.
            Packet reply = readPacket();
            assertEquals(SERVER_IP, reply.src);
            assertEquals(serverPort, reply.srcPort);
            assertEquals(APP_IP, reply.dst);
            assertEquals(appPort, reply.dstPort);
            return reply;
        }

        void close() {
            server.close();
            system.close();
        }
    }

    /** A packet the service wrote, with its checksums checked. */
    private static class Packet {
        byte[] raw;
        int src, dst, srcPort, dstPort;
        byte[] payload;
    }

    private Packet readPacket() throws Exception {
        // Waits up to 5 s for the next packet.
        byte[] raw = tunnel.read(5000);
        assertNotNull(raw);
        ByteBuffer b = ByteBuffer.wrap(raw);
        Packet p = new Packet();
        p.raw = raw;
        // Fixed offsets assume a 20-byte IPv4 header without options; both TCP and UDP keep their
        // ports at bytes 20 and 22.
        p.src = b.getInt(12);
        p.dst = b.getInt(16);
        p.srcPort = b.getShort(20) & 0xFFFF;
        p.dstPort = b.getShort(22) & 0xFFFF;
        // Protocol 6 is TCP, whose header length is the data-offset nibble times 4, e.g. 0x50
        // gives 20 bytes for 40 in all; any other protocol is taken as UDP, with 20 plus 8 bytes.
        int headerLength = raw[9] == 6 ? 20 + ((raw[32] >> 4) & 0xF) * 4 : 28;
        p.payload = Arrays.copyOfRange(raw, headerLength, raw.length);
        // The IP total-length field must match the datagram length.
        assertEquals(raw.length, b.getShort(2));
        assertEquals(0xFFFF, sum16(0, raw, 0, 20));
        // The transport checksum covers the pseudo-header (addresses, protocol and length) plus
        // the TCP or UDP header and data.
        assertEquals(0xFFFF, sum16(pseudoSum(raw), raw, 20, raw.length - 20));
        return p;
    }

    private static byte[] tcp(int src, int srcPort, int dst, int dstPort, int flags, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(40 + data.length);
        header(b, 6, src, dst);
        // Sequence 1000, ack 0, data offset 5 words with no options, window 65535, and checksum
        // and urgent pointer 0 until finish patches the checksum at 20+16 = 36.
        b.putShort((short) srcPort).putShort((short) dstPort).putInt(1000).putInt(0)
                .put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0).put(data);
        return finish(b.array(), 36);
    }

    private static byte[] udp(int src, int srcPort, int dst, int dstPort, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(28 + data.length);
        header(b, 17, src, dst);
        // The UDP length is 8 plus the data; its checksum at 20+6 = 26 is patched in finish.
        b.putShort((short) srcPort).putShort((short) dstPort).putShort((short) (8 + data.length))
                .putShort((short) 0).put(data);
        return finish(b.array(), 26);
    }

    private static void header(ByteBuffer b, int protocol, int src, int dst) {
        // 0x45 is version 4 with 5 header words; the total length is the buffer size, TTL is 64,
        // and the checksum stays 0 until finish fills it in.
        b.put((byte) 0x45).put((byte) 0).putShort((short) b.capacity()).putInt(0)
                .put((byte) 64).put((byte) protocol).putShort((short) 0).putInt(src).putInt(dst);
    }

    private static byte[] finish(byte[] p, int crcOffset) {
        ByteBuffer b = ByteBuffer.wrap(p);
        // Both checksums are summed while their fields are still zero and stored complemented;
        // neither field lies inside the other's summed range.
        b.putShort(10, (short) ~sum16(0, p, 0, 20));
        b.putShort(crcOffset, (short) ~sum16(pseudoSum(p), p, 20, p.length - 20));
        return p;
    }

    private static long pseudoSum(byte[] p) {
        // Sums the source and destination addresses (8 bytes from offset 12), the protocol byte
        // and the transport length (total minus 20); sum16 folds this again when it uses it as a
        // starting sum.
        return sum16(0, p, 12, 8) + (p[9] & 0xFF) + p.length - 20;
    }

    /** Folded ones' complement sum; 0xFFFF over a region whose checksum field is right. */
    private static int sum16(long sum, byte[] p, int offset, int len) {
        for (int i = 0; i < len; i += 2) {
            // Reads big-endian 16-bit words, padding an odd last byte with zero.
            sum += ((p[offset + i] & 0xFF) << 8) | (i + 1 < len ? p[offset + i + 1] & 0xFF : 0);
        }
        // Folds carries back in until the sum fits in 16 bits, e.g. 0x1FFFE becomes 0xFFFE + 1 =
        // 0xFFFF.
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) sum;
    }

    private static int ip(String s) {
        try {
            return ByteBuffer.wrap(InetAddress.getByName(s).getAddress()).getInt();
        } catch (Exception e) {
            throw new IllegalArgumentException(s);
        }
    }

    private static InetAddress addr(int ip) throws Exception {
        // The reverse of ip(): an int back to a four-byte address.
        return InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(ip).array());
    }
}
