package com.tencent.qnet.ui;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.R;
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
import static org.junit.Assert.assertTrue;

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
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals("v1.0", ((TextView) login.findViewById(R.id.txtVersion)).getText().toString());
    }

    @Test
    public void mainScreenListsBundledProfiles() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.net_config_list);
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((NetProfileItem) adapter.getItem(i)).getProfile().Name);
        }
        assertTrue(names.toString(), names.size() >= 4);
        assertTrue(((TextView) main.findViewById(R.id.toolbar_title)).getText().toString().endsWith("[test]"));
    }
}
