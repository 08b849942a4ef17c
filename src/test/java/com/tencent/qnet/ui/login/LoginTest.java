/*
 * Drives the login screens under Robolectric and checks what each way in leaves behind: the QQ
 * button, the OA and QQ web logins, automatic login from a saved cookie or QQ token, and logout
 * from the main screen. The tests share static state: LoginManager.IS_LOGIN, the user name in
 * GlobalSettings, the "login_info" preferences and LocalVpnService.IsRunning. For that reason
 * setUp and tearDown both log out. Logins finish off the main thread, so the await helper drains
 * the main looper until a condition holds. openMain then turns the intent that the login screen
 * started into a running MainActivity.
 */
package com.tencent.qnet.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.qnet.R;
import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.login.activity.WebOALoginActivity;
import com.tencent.qnet.ui.login.activity.WebQQLoginActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;
import com.tencent.qnet.ui.login.model.CookieInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Application context shared by the tests; its "login_info" preferences are where the
     * assertions read saved login data.
     */
    private final Context app = QnetApplication.getContext();

    @Before
    public void setUp() throws Exception {
        // The server is started before any activity is built, and logOut clears any login left in
        // static state by an earlier test in the same process.
        collector.CollectorServer.ensureStarted();
        LoginManager.logOut(app);
    }

    @After
    public void tearDown() {
        // The logout test sets this static flag to true; resetting it keeps that setting out of
        // later tests.
        LocalVpnService.IsRunning = false;
        LoginManager.logOut(app); // static login state outlives the test
    }

    @Test
    public void qqButtonLoginOpensMainWithNickAsUserName() throws Exception {
        // setup() runs the activity through create, start and resume, which is also when it tries
        // its automatic login.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Thread.sleep(200); // its auto-login finds nothing saved
        login.findViewById(R.id.qqlogin).performClick();

        // A successful QQ button login must leave a non-empty openid and nick in preferences, and
        // the nick becomes the global user name.
        SharedPreferences info = app.getSharedPreferences("login_info", 0);
        assertFalse(info.getString("qq_connect_openid", "").isEmpty());
        String nick = info.getString("qq_connect_nick", "");
        assertFalse(nick.isEmpty());
        assertEquals(nick, GlobalSettings.getInstance().getUserName());
        assertTrue(login.isFinishing());
        MainActivity main = openMain(login);
        // The logout item's title is built from the logged-in name, so it must contain the nick.
        assertTrue(logoutTitle(main).contains(nick));
    }

    @Test
    public void oaWebLoginRefusesUnknownSessionAcceptsKnownAndLogsInAgainOnRestart() throws Exception {
        WebOALoginActivity web = Robolectric.buildActivity(WebOALoginActivity.class).setup().get();
        WebView view = web.findViewById(R.id.webview);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // The failure is only visible as a log line written asynchronously, so the test waits for
        // it before checking that nothing was started and no login happened.
        playSiteRoot(view, client, "no-such-session");
        await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("WebOALogin Fail")));
        assertFalse(web.isFinishing());
        assertNull(shadowOf(web).peekNextStartedActivity());
        assertFalse(LoginManager.IS_LOGIN);

        // The same page with a session cookie the server accepts makes the activity finish, sets
        // the user name and starts MainActivity.
        playSiteRoot(view, client, "oa-session-7f3a91");
        await(web::isFinishing);
        assertEquals("alice", GlobalSettings.getInstance().getUserName());
        assertTrue(LoginManager.IS_LOGIN);
        openMain(web);

        // a new process: nothing in memory, the cookie saved on disk logs in by itself
        LoginManager.IS_LOGIN = false;
        // With an empty in-memory cookie, only the cookie saved on disk can produce the login
        // asserted below.
        LoginManager.setCookie(new CookieInfo(), 0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent queued, so it can be read again on the next
        // line.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).peekNextStartedActivity().getComponent().getClassName());
        assertTrue(LoginManager.IS_LOGIN);
        assertEquals("alice", GlobalSettings.getInstance().getUserName());
    }

    @Test
    public void qqWebLoginSendsAccountPagesOutAndLogsInAtSiteRoot() throws Exception {
        WebQQLoginActivity web = Robolectric.buildActivity(WebQQLoginActivity.class).setup().get();
        WebView view = web.findViewById(R.id.webview);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // Account pages such as password recovery return true, so the WebView does not load them,
        // and they leave the app as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://ssl.ptlogin2.qq.com/ptui_forgetpwd?x=1"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(web).getNextStartedActivity().getAction());

        // Only a session cookie is set here, without the csrftoken that playSiteRoot adds.
        CookieManager.getInstance().setCookie("https://wetest.qq.com/", "sessionid=qq-session-c4d20e");
        assertTrue(client.shouldOverrideUrlLoading(view, "https://wetest.qq.com/"));
        await(web::isFinishing);
        assertEquals("bob_qq", GlobalSettings.getInstance().getUserName());
        // The ACTION_VIEW intent was already taken by getNextStartedActivity above, so the next
        // intent queued is MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedQqTokenLogsInAutomaticallyOnlyWithinAWeek() throws Exception {
        // One day is 86,400,000 ms. A token 8 days old must not log in, and one 6 days old must.
        long day = 24 * 3600 * 1000L;
        SharedPreferences info = app.getSharedPreferences("login_info", 0);
        info.edit().putString("qq_connect_openid", "0A1B2C3D").putString("qq_connect_access", "T0K3N")
                .putLong("qq_connect_lastlogintime", System.currentTimeMillis() - 8 * day).commit();
        LoginActivity stale = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A refusal has no event to wait for, so the test waits a fixed time and drains the looper
        // before it asserts that nothing started.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(stale).peekNextStartedActivity());
        assertFalse(LoginManager.IS_LOGIN);

        info.edit().putLong("qq_connect_lastlogintime", System.currentTimeMillis() - 6 * day).commit();
        LoginActivity fresh = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await(() -> shadowOf(fresh).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(fresh).peekNextStartedActivity().getComponent().getClassName());
        assertTrue(LoginManager.IS_LOGIN);
    }

    @Test
    public void logoutIsRefusedWhileTestingElseReturnsToLoginWithProfilesCleared() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Thread.sleep(200);
        login.findViewById(R.id.qqlogin).performClick();
        MainActivity main = openMain(login);
        String nick = GlobalSettings.getInstance().getUserName();
        // Waiting for proposals to load gives meaning to the final check that logout unloads them.
        await(() -> ProposalManager.GetInstance().IsProposalLoaded());

        // While the VPN flag is set, logout only shows a dialog: main stays open and the user name
        // is unchanged.
        LocalVpnService.IsRunning = true;
        shadowOf(main).clickMenuItem(R.id.menu_login_out);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(main.isFinishing());
        assertEquals(nick, GlobalSettings.getInstance().getUserName());

        // Once the flag is cleared, logout finishes main, starts LoginActivity, empties the user
        // name and the "login_info" preferences, and unloads the proposals.
        LocalVpnService.IsRunning = false;
        shadowOf(main).clickMenuItem(R.id.menu_login_out);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", GlobalSettings.getInstance().getUserName());
        assertTrue(app.getSharedPreferences("login_info", 0).getAll().isEmpty());
        assertFalse(ProposalManager.GetInstance().IsProposalLoaded());
    }

    /**
     * Sets session and csrftoken cookies for the site root and asks the client to handle the root
     * URL. The client must override it, returning true. The helper then drains the looper so that
     * work the client posted runs.
     */
    private static void playSiteRoot(WebView view, WebViewClient client, String session) {
        CookieManager.getInstance().setCookie("https://wetest.qq.com/", "sessionid=" + session + "; path=/");
        CookieManager.getInstance().setCookie("https://wetest.qq.com/", "csrftoken=c5rf");
        assertTrue(client.shouldOverrideUrlLoading(view, "https://wetest.qq.com/"));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes the next started intent off the queue, requires it to target MainActivity, and builds
     * MainActivity with that same intent so its extras arrive.
     */
    private static MainActivity openMain(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * Calls onCreateOptionsMenu directly on a RoboMenu and returns the logout item's title.
     */
    private static String logoutTitle(MainActivity main) {
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.menu_login_out).getTitle().toString();
    }

    /**
     * Polls for up to 10,000 ms. Between checks it runs posted main-looper tasks and sleeps 20 ms
     * so that background threads can post their results. When the deadline passes it fails with
     * "timed out".
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
