package com.tencent.qnet.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.qnet.net.StatManager;
import com.tencent.qnet.tcpip.CommonMethods;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * IcmpServer with the native library (libnative-qk) against loopback addresses only. The .so binds
 * to one class loader per JVM, so every test that loads IcmpServer uses this same sandbox config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalVpn.class, ShadowLocalVpn.ShadowBuilder.class})
public class IcmpServerTest {
    private static final int LOOPBACK = CommonMethods.ipStringToInt("127.0.0.1");

    @After
    public void tearDown() {
        StatManager.Instance.reset();
    }

    @Test
    public void pingsBusiestAddressUntilStopped() throws Exception {
        // IcmpServer protects its socket through the running service.
        Robolectric.buildService(LocalVpnService.class).create();
        StatManager.Instance.reset();
        StatManager.Instance.OutPackage(CommonMethods.ipStringToInt("127.0.0.2"), 40);
        StatManager.Instance.InPackage(LOOPBACK, 100);

        IcmpServer server = new IcmpServer();
        server.start();
        int ping = 0;
        int effective = 0;
        for (int i = 0; i < 500 && (ping <= 0 || effective <= 0); i++) {
            Thread.sleep(10);
            ping = server.get_ping();
            effective = server.get_effective_ping();
        }
        assertEquals(LOOPBACK, server.get_main_ip());
        // Loopback answers in well under 1 ms; a reply still counts as a positive ping.
        assertTrue("ping " + ping, ping > 0);
        // The first valid reading r averages to r/2 + 3.
        assertEquals(ping / 2 + 3, effective);
        assertTrue(IcmpServer.icmpTryGetPingCount(LOOPBACK) >= 1);

        int socket = server.m_socket;
        server.stop();
        for (int i = 0; i < 300 && icmpThreadAlive(); i++) {
            Thread.sleep(10);
        }
        assertTrue("IcmpServer thread still running", !icmpThreadAlive());
        // A closed socket sends and reads nothing more.
        assertEquals(-1, IcmpServer.icmpPing(socket, LOOPBACK));

        // A test stopped as soon as it started: the ping thread ends all the same.
        IcmpServer quick = new IcmpServer();
        quick.start();
        quick.stop();
        for (int i = 0; i < 300 && icmpThreadAlive(); i++) {
            Thread.sleep(10);
        }
        assertTrue("IcmpServer thread still running", !icmpThreadAlive());
    }

    private static boolean icmpThreadAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(IcmpServer.class.getSimpleName()) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
