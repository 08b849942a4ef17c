/*
 * Covers two screens around the main test flow: picking the target app and the settings switches.
 * The first test registers a fake launchable package with the shadow PackageManager, opens the app
 * picker from MainActivity and feeds the picker's result back. It then checks the label right away
 * and again after a new MainActivity is built. The second test clicks preference rows of
 * SettingsActivity through the click helper and reads the effect back from the GlobalSettings
 * singleton.
 */
package com.tencent.qnet.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.R;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.ui.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import collector.CollectorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest {

    @Before
    public void setUp() throws Exception {
        CollectorServer.ensureStarted();
    }

    @Test
    public void pickedTargetAppShowsAndSurvivesRestart() throws Exception {
        // The package gets both an installed PackageInfo and a launcher activity labelled "Fake
        // Game", so the picker can find and name it.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.game";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.nonLocalizedLabel = "Fake Game";
        shadowOf(pm).installPackage(pi);
        ComponentName cn = new ComponentName(pi.packageName, pi.packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(cn).nonLocalizedLabel = "Fake Game";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(cn, launcher);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.layout_process).performClick();
        // Tapping the process row must start the picker for a result with request code 2081, and
        // the same intent is passed back with the result later.
        ShadowActivity.IntentForResult picked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2081, picked.requestCode);

        AppManager picker = Robolectric.buildActivity(AppManager.class, picked.intent).setup().get();
        ListView list = picker.getListView();
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Picker rows are app labels, so the fake app is found by "Fake Game"; if several rows
            // match, the last one wins.
            if ("Fake Game".equals(list.getAdapter().getItem(i))) pos = i;
        }
        assertTrue("picker lists the fake app", pos >= 0);
        shadowOf(list).performItemClick(pos);
        assertTrue(picker.isFinishing());
        // Picking finishes the picker with RESULT_OK and the package name under "ProxyProgram".
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("com.example.game", result.getStringExtra("ProxyProgram"));

        // Robolectric does not deliver activity results on its own, so the picker's result is
        // handed to MainActivity through its shadow.
        shadowOf(main).receiveResult(picked.intent, Activity.RESULT_OK, result);
        assertEquals("Fake Game >", ((TextView) main.findViewById(R.id.textViewPkg)).getText().toString());

        // A new MainActivity shows the same label, so the choice outlives the first instance, and
        // AppProxyManager.Instance holds the package.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Fake Game >", ((TextView) restarted.findViewById(R.id.textViewPkg)).getText().toString());
        assertEquals("com.example.game", AppProxyManager.Instance.getProxyApp().getPkgName());
    }

    @Test
    public void settingsSwitchesChangeGlobalSettings() {
        GlobalSettings settings = GlobalSettings.getInstance();
        // Defaults before any click: floating info and controls on, packet capture off.
        assertTrue(settings.showFWInfo());
        assertTrue(settings.showFWCtrl());
        assertFalse(settings.dumpPcap());

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Running the main looper lets work queued during setup finish before the rows are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        click(screen, GlobalSettings.KEY_DUMP_PCAP);
        click(screen, GlobalSettings.KEY_SHOW_FW_INFO);
        assertTrue(settings.dumpPcap());
        assertFalse(settings.showFWInfo());
        // Each click flips only its own key, so showFWCtrl stays on.
        assertTrue(settings.showFWCtrl());

        // A second click on the same row turns packet capture off again.
        click(screen, GlobalSettings.KEY_DUMP_PCAP);
        assertFalse(settings.dumpPcap());
    }

    /** Clicks the row of the preference with that key, as a tap on the settings list does. */
    private static void click(SettingsActivity screen, String key) {
        // Rows are Preference objects in the screen's android.R.id.list; a missing key fails the
        // test instead of passing silently.
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }
}
