/*
 * Builds MainActivity against the collector server and checks the startup exchange: version check,
 * once-a-day login report and profile listing. setUp clears the ProposalManager singleton and
 * stores a nick made unique per test, so login reports and server profiles can be counted for this
 * user alone. One test sets the collector.min_version system property so the server demands a
 * newer version, and tearDown clears it so later tests get an accepted version. Startup work
 * finishes asynchronously, so waitFor polls a condition while running the main looper, and
 * dialogMessage uses it to read the alert the activity shows.
 */
package com.tencent.qnet.ui;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tencent.qnet.R;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.profile.PersonalNetProposal;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.profile.NetProfileItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import collector.CollectorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The main screen against the collector stand-in: version check, daily login report, profile download. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenServerTest {
    private final String user = "main-" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        CollectorServer.ensureStarted();
        ProposalManager pm = ProposalManager.GetInstance();
        // The singleton is loaded with GetProposal and then cleared, so each test's activity
        // starts from a new manager.
        pm.GetProposal();
        pm.Clear();
        ((QnetApplication) QnetApplication.getContext()).getmSetting().edit().putString("nick", user).commit();
    }

    @After
    public void tearDown() {
        System.clearProperty("collector.min_version");
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 50 ms for up to 20 seconds, idling the main looper between checks so work
        // posted to the UI thread can make the condition true.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static List<String> shown(MainActivity main) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = ((ListView) main.findViewById(R.id.net_config_list)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((NetProfileItem) adapter.getItem(i)).getProfile().Name);
        }
        return names;
    }

    private long loginReports() {
        // Counts login records whose rtx is this test's user, leaving out reports from other tests
        // sharing the server.
        return CollectorServer.logins().stream().filter(r -> user.equals(r.get("rtx"))).count();
    }

    private static String dialogMessage() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void acceptedVersionShowsLocalProfilesAndMergesTheUsersServerProfiles() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the stand-in has no profiles for this user: the local ones are shown all the same
        waitFor(() -> !shown(main).isEmpty());
        int local = shown(main).size();

        NetProfile mine = NetProfile.createDefault(main);
        mine.Name = "server only";
        // Adding the profile straight to the server and opening a new activity shows that the
        // download merges it with the local list, giving one more row than before.
        PersonalNetProposal.AddProposalToServer(user, mine);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shown(again).contains("server only"));
        assertEquals(local + 1, shown(again).size());
    }

    @Test
    public void minimumAboveInstalledVersionAsksForTheUpdate() throws Exception {
        // A minimum version of "2" is above the installed one, so the activity shows the update
        // prompt and lists no profiles.
        System.setProperty("collector.min_version", "2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.versionUpdateTips), dialogMessage());
        assertTrue(shown(main).isEmpty());
    }

    @Test
    public void serverDownShowsTheHttpError() throws Exception {
        // With the server stopped the version check fails at the HTTP level; the finally block
        // restarts the server so later tests still reach it.
        CollectorServer.stop();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(main.getString(R.string.versionUpdateHttpErrorTips), dialogMessage());
        } finally {
            CollectorServer.ensureStarted();
        }
    }

    @Test
    public void loginIsReportedOnceADay() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> today.equals(GlobalSettings.getInstance().getLastLoginDate()));
        assertEquals(1, loginReports());

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !shown(second).isEmpty());
        // The half-second pause gives a second report time to arrive before the count is checked
        // again.
        Thread.sleep(500);
        assertEquals(1, loginReports());

        // Moving the stored date into the past makes the next start report again and store today's
        // date.
        GlobalSettings.getInstance().setLastLoginDate("2000-01-01");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> loginReports() == 2);
        assertEquals(today, GlobalSettings.getInstance().getLastLoginDate());
    }
}
