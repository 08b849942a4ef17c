/*
 * Runs the app the way a user does under Robolectric. It starts the collector server, builds the
 * login screen and clicks its login button. It then follows the activity that login starts into
 * the main screen, waits for the profile list to fill, prints its texts and profile names, and
 * saves a PNG of the window.
 */
package com.tencent.qnet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.login.LoginActivity;
import com.tencent.qnet.ui.profile.NetProfileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import collector.CollectorServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app the way a user does, with Robolectric as its Android host. It launches
 * LoginActivity with the collector stand-in running, logs in with the QQ button, opens the main
 * screen, prints what it shows and writes a PNG of it to target/qnet-main.png.
 * Run: mvn -B test -Dtest=QnetStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QnetStart {

    @Test
    public void start() throws Exception {
        // Started before the login screen is built, so it is already up when the login button is
        // clicked.
        CollectorServer.ensureStarted();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("Login screen: " + text(login, R.id.txtVersion));
        login.findViewById(R.id.qqlogin).performClick();

        Intent next = null;
        // Polls up to 100 rounds, 50 ms apart (about 5 s), running queued main-looper tasks until
        // login has started its next activity; if none comes, next stays null.
        for (int i = 0; i < 100 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(login).getNextStartedActivity();
            Thread.sleep(50);
        }
        // The intent from login is passed on, so the main screen sees the extras that login put
        // into it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = (ListView) main.findViewById(R.id.net_config_list);
        // Waits up to 200 rounds of 50 ms (about 10 s) for the profile list to get an adapter with
        // at least one row, draining the main looper each round.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        System.out.println("Main screen: " + text(main, R.id.toolbar_title));
        System.out.println("Target app: " + text(main, R.id.textViewPkg));
        ListAdapter adapter = list.getAdapter();
        // The null check lets this print no profiles, rather than throw, when the list never got
        // an adapter.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            NetProfileItem item = (NetProfileItem) adapter.getItem(i);
            System.out.println("Profile: " + item.getProfile().Name);
        }

        View root = main.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size; with native graphics mode on the class,
        // draw puts real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and try-with-resources closes the file
        // after the PNG is written.
        try (FileOutputStream out = new FileOutputStream("target/qnet-main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/qnet-main.png");
    }

    /**
     * The id must name a TextView in that activity, or the cast throws.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
