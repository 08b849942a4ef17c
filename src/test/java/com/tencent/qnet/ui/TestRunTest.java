/*
 * Runs a network test from MainActivity with LocalVpnService and FWService built as Robolectric
 * services, and works the floating windows they add. The ShadowLocalVpn shadows take the place of
 * the real VPN setup, and ShadowLocalVpn.sRefused can make it refuse. setUp registers a launchable
 * target app, makes it the proxy app, allows overlays and VPN preparation, and selects the first
 * profile. startTest clicks start and takes the two service intents from the application's
 * started-service queue in order, VPN first, then the window service. Tests keep the service
 * controllers in fields so tearDown can clear IsRunning, wait for the VPN service to stop itself
 * and destroy what was built.
 */
package com.tencent.qnet.ui;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.R;
import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.core.ShadowLocalVpn;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.tcpip.CommonMethods;
import com.tencent.qnet.ui.float_window.FWService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.BooleanSupplier;

import collector.CollectorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A test run started from the main screen, and its floating window. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalVpn.class, ShadowLocalVpn.ShadowBuilder.class})
public class TestRunTest {
    // Package of the target app that the run launches and that the collector's start record names.
    private static final String GAME = "com.example.game";
    private final Application app = RuntimeEnvironment.getApplication();
    // Controllers kept for tearDown; vpn and fw stay null unless a test starts the services.
    private ActivityController<MainActivity> screen;
    private MainActivity main;
    private ServiceController<LocalVpnService> vpn;
    private ServiceController<FWService> fw;

    @Before
    public void setUp() throws Exception {
        CollectorServer.ensureStarted();
        ComponentName game = new ComponentName(GAME, GAME + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        // Saving the proxy app through a new AppProxyManager makes GAME the app MainActivity
        // launches once the test starts.
        new AppProxyManager(app).setProxyApp(new AppInfo(GAME, "Game", null));
        // Overlay permission is granted so FWService can add its windows, and a null prepare
        // result means no VPN consent activity is needed.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowVpnService.setPrepareResult(null);
        ((QnetApplication) app).getmSetting().edit().putString("nick", "runner").commit();

        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        ListView list = (ListView) main.findViewById(R.id.net_config_list);
        // More than one row is needed because the floating-window test switches to a profile other
        // than the selected first one.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        shadowOf(list).performItemClick(0);
        assertNotNull(main.getCurrentSelectedProfile());
    }

    @After
    public void tearDown() throws Exception {
        LocalVpnService.IsRunning = false;
        if (vpn != null) {
            // Waits until the VPN service has stopped itself after IsRunning is cleared, then
            // destroys it.
            waitFor(() -> shadowOf(vpn.get()).isStoppedBySelf());
            vpn.destroy();
        }
        // The window service is destroyed only while FWService.getInstance() still reports one,
        // since startRunsTheTestAndStopEndsIt destroys it itself.
        if (fw != null && FWService.getInstance() != null) {
            fw.destroy();
        }
        screen.destroy();
    }

    @Test
    public void startRunsTheTestAndStopEndsIt() throws Exception {
        startTest();
        // The control window holds img_start and the info window holds txt_ping; both appear once
        // the window service starts.
        assertTrue(shown(R.id.img_start) && shown(R.id.txt_ping));
        String profile = main.getCurrentSelectedProfile().getProfile().Name;
        // The collector must log a start for user "runner" with the selected profile's name and
        // the target package.
        waitFor(() -> CollectorServer.starts().stream().anyMatch(r -> "runner".equals(r.get("user_name"))
                && profile.equals(r.get("profile_name")) && GAME.equals(r.get("package_name"))));

        main.findViewById(R.id.buttonTest).performClick();
        waitFor(() -> button().equals(main.getString(R.string.button_start_test)));
        assertFalse(LocalVpnService.IsRunning);
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
        // Stopping makes both services stop themselves; the window service is then destroyed so
        // its windows are removed before checking that none remain.
        assertTrue(shadowOf(fw.get()).isStoppedBySelf());
        fw.destroy();
        assertFalse(shown(R.id.img_start) || shown(R.id.txt_ping));
    }

    @Test
    public void refusedVpnLeavesTheTestStopped() throws Exception {
        // sRefused makes the shadow VPN setup refuse; it is reset in finally so later tests get a
        // working VPN.
        ShadowLocalVpn.sRefused = true;
        try {
            main.findViewById(R.id.buttonTest).performClick();
            vpn = Robolectric.buildService(LocalVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
            waitFor(() -> shadowOf(vpn.get()).isStoppedBySelf());
            ShadowLooper.idleMainLooper();
        } finally {
            ShadowLocalVpn.sRefused = false;
        }
        assertFalse(LocalVpnService.IsRunning);
        assertEquals(main.getString(R.string.button_start_test), button());
    }

    @Test
    public void floatingWindowPausesAndSwitchesProfileAndShowsPing() throws Exception {
        startTest();
        // The target app sends to 127.0.0.1, which becomes the address IcmpServer pings.
        ByteBuffer udp = ByteBuffer.allocate(32).put((byte) 0x45).put((byte) 0).putShort((short) 32)
                .putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0)
                .putInt(CommonMethods.ipStringToInt("10.8.0.2")).putInt(CommonMethods.ipStringToInt("127.0.0.1"))
                .putShort((short) 40000).putShort((short) 9).putShort((short) 12).putShort((short) 0);
        ShadowLocalVpn.awaitTunnel(5000).write(udp.array());
        View ctrl = window(R.id.img_start);
        View info = window(R.id.txt_ping);

        // The start button in the control window pauses the profile and a second tap resumes it,
        // each change seen in IsActive and in the info window's text.
        ctrl.findViewById(R.id.img_start).performClick();
        assertFalse(LocalVpnService.IsActive);
        assertEquals(main.getString(R.string.fw_info_profile_inactive), text(info, R.id.txt_active));
        ctrl.findViewById(R.id.img_start).performClick();
        assertTrue(LocalVpnService.IsActive);
        assertEquals(main.getString(R.string.fw_info_profile_active), text(info, R.id.txt_active));

        ctrl.findViewById(R.id.img_expand).performClick();
        ListView names = (ListView) ctrl.findViewById(R.id.lv_profileName);
        List<NetProfile> profiles = ProposalManager.GetInstance().GetProposal();
        int pick = 0;
        // Picks the first profile that is not selected and has a positive outgoing delay, so the
        // switch changes both the selection and the shown delay.
        while (profiles.get(pick).Selected || profiles.get(pick).getParamIntValue("OutDelay") <= 0) {
            pick++;
        }
        NetProfile picked = profiles.get(pick);
        // The list shows names in ProposalManager order, so index pick names the same profile in
        // both.
        assertEquals(picked.Name, names.getAdapter().getItem(pick));
        shadowOf(names).performItemClick(pick);
        waitFor(() -> picked.ID.equals(main.getCurrentSelectedProfile().getProfile().ID));
        assertEquals(picked.Name, text(info, R.id.txt_profile));
        // The info text shows the delays as "<delay label>: out / in ms"; in the ping wait that
        // follows, delays of 150 and 150 with real ping 10 and ping 5 give 300 + 10 - (5 - 3) * 2
        // = 306, shown as "306ms".
        assertTrue(text(info, R.id.txt_info), text(info, R.id.txt_info).contains(String.format("%s: %d / %d ms",
                main.getString(R.string.fw_info_delay), picked.getParamIntValue("OutDelay"), picked.getParamIntValue("InDelay"))));

        // The shown ping: the profile's delay plus what the loopback ping adds beyond the average.
        waitFor(() -> LocalVpnService.Instance.getRealPing() > 0 && text(info, R.id.txt_ping).equals(String.format("%dms",
                NetworkConfig.Instance().OutDelay + NetworkConfig.Instance().InDelay + LocalVpnService.Instance.getRealPing()
                        - (LocalVpnService.Instance.getPing() - 3) * 2)));
    }

    // Order matters: the VPN intent is taken from the started-service queue and that service
    // started first, and the FWService intent is expected only after the button shows stop.
    private void startTest() throws Exception {
        main.findViewById(R.id.buttonTest).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocalVpnService.class.getName(), start.getComponent().getClassName());
        vpn = Robolectric.buildService(LocalVpnService.class, start).create().startCommand(0, 0);
        waitFor(() -> button().equals(main.getString(R.string.button_stop_test)));
        assertTrue(LocalVpnService.IsRunning);
        // Starting the test also launches an activity of the target app.
        assertEquals(GAME, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
        Intent window = shadowOf(app).getNextStartedService();
        assertEquals(FWService.class.getName(), window.getComponent().getClassName());
        fw = Robolectric.buildService(FWService.class, window).create().startCommand(0, 0);
    }

    private String button() {
        return ((TextView) main.findViewById(R.id.buttonTest)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The window that holds the view id, or null. */
    private View window(int id) {
        // Searches every root view held by Robolectric's window manager and returns the first one
        // that contains the id.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v.findViewById(id) != null) {
                return v;
            }
        }
        return null;
    }

    private boolean shown(int id) {
        return window(id) != null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 seconds, idling the main looper between checks so
        // UI-thread work can make the condition true.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
