/*
 * Starts the app's activities under Robolectric against the collector server and checks the first
 * screens. The launcher intent must open LoginActivity with the version label. MainActivity fills
 * its profile list asynchronously, so tests idle the main looper in a bounded loop until rows
 * appear. Selecting the "preset-2g" row must update NetworkConfig, the ProposalManager and the
 * server copy for a user name made unique per run. Quitting from the menu must clear
 * LocalVpnService.IsRunning and finish the activity.
 */
package com.tencent.qnet.ui;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.R;
import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.profile.PersonalNetProposal;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.login.LoginActivity;
import com.tencent.qnet.ui.profile.NetProfileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import collector.CollectorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        CollectorServer.ensureStarted();
    }

    @Test
    public void launcherOpensLoginWithVersion() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tencent.qnet");
        // The launch intent for the app's own package resolves to LoginActivity.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals("v1.0", ((TextView) login.findViewById(R.id.txtVersion)).getText().toString());
    }

    @Test
    public void mainScreenListsBundledProfiles() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.net_config_list);
        // Up to 200 rounds of idling the main looper and sleeping 50 ms, about 10 seconds, until
        // the adapter exists and has rows.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((NetProfileItem) adapter.getItem(i)).getProfile().Name);
        }
        // At least four bundled profiles are expected; the names are printed if the count falls
        // short.
        assertTrue(names.toString(), names.size() >= 4);
        assertTrue(((TextView) main.findViewById(R.id.toolbar_title)).getText().toString().endsWith("[test]"));
    }

    @Test
    public void selectingAProfileAppliesStoresAndSendsIt() throws Exception {
        String user = "picker " + System.nanoTime();
        ((QnetApplication) RuntimeEnvironment.getApplication()).getmSetting().edit().putString("nick", user).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.net_config_list);
        int row = -1;
        // The adapter is read from the list again every round, since it may still be null early
        // on; row stays -1 until a profile with ID "preset-2g" appears.
        for (int i = 0; i < 200 && row < 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            for (int j = 0; list.getAdapter() != null && j < list.getAdapter().getCount(); j++) {
                if (((NetProfileItem) list.getAdapter().getItem(j)).getProfile().ID.equals("preset-2g")) {
                    row = j;
                }
            }
        }
        shadowOf(list).performItemClick(row);

        // The 150 ms outgoing delay and 64 inbound bandwidth are expected from the preset-2g
        // profile, so they show the click applied it.
        assertEquals(150, NetworkConfig.Instance().OutDelay);
        assertEquals(64, NetworkConfig.Instance().InBandwidth);
        assertTrue(ProposalManager.GetInstance().GetProposalById("preset-2g").Selected);
        NetProfile remote = null;
        // The upload finishes off the test thread, so the server is queried every 100 ms for up to
        // 10 seconds.
        for (int i = 0; i < 100 && remote == null; i++) {
            Thread.sleep(100);
            remote = PersonalNetProposal.QueryRemoteProposal(user).get("preset-2g");
        }
        assertTrue(remote.Selected);
    }

    @Test
    public void quitStopsTheTestAndCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // IsRunning is set by hand so the quit menu item can be seen clearing it without a real
        // test run.
        LocalVpnService.IsRunning = true;
        shadowOf(main).clickMenuItem(R.id.menu_quit);
        assertFalse(LocalVpnService.IsRunning);
        assertTrue(main.isFinishing());
    }
}
