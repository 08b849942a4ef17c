/*
 * Hosts a WebView for the QQ web login page and turns its redirect back to the site into an app
 * login. The page loads with cache, history and cookies cleared. WebQQLoginClient treats each
 * navigation in one of three ways. The four listed account pages open in an external viewer. The
 * two site pages that the login finishes on capture the cookie and start login. Every other URL
 * loads in this WebView. Login runs the same way as the web OA screen: WebQQLoginRunnable calls
 * LoginManager.autoLogin on a new thread, and WebQQLoginHandler acts on the result on the thread
 * that created the activity. Back and the toolbar arrow both open a new LoginActivity.
 */
package com.tencent.qnet.ui.login.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.qnet.R;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.ui.login.LoginActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;
import com.tencent.qnet.ui.login.model.ConnInfo;
import com.tencent.qnet.ui.login.model.CookieInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class WebQQLoginActivity extends AppCompatActivity {
    public final int REQ_QLOGIN = 0x100;

    /**
     * Written by the worker thread in WebQQLoginRunnable before it sends its message, and read by
     * WebQQLoginHandler afterwards.
     */
    private ConnInfo conninfo;
    private WebView mWebView;
    private String mUin;
    private String mSkey;
    private String URL;
    /**
     * Set only by WebQQLoginHandler on success; it stops the two site pages from starting a second
     * login.
     */
    private boolean mLoginFlag;//true-已登录；false-未登录
    private Toolbar toolbar;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_qqlogin);

        //holder toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final WebQQLoginActivity activity = this;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow works like the back key: it opens a fresh LoginActivity and
                // closes this screen.
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        });

        mWebView = (WebView) findViewById(R.id.webview);
        mLoginFlag = false;

        try {
            // Build.VERSION_CODES.JELLY_BEAN 4.1 API Level 16
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Run by reflection and only on API 16+; any exception is printed and setup goes
                // on.
                Method m = mWebView.getSettings().getClass()
                        .getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (m != null) {
                    m.invoke(mWebView.getSettings(), false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The client and settings are in place before the page loads.
        setWebview();
    }

    public void setWebview() {
        mWebView.clearCache(true);
        // Clearing history as well as cache and cookies leaves nothing from an earlier visit in
        // the WebView's back stack.
        mWebView.clearHistory();
        clearCookies(this);

        // The query string is passed as written; its app id placeholders and redirect target
        // decide where the login page sends the user.
        URL = "https://xui.ptlogin2.qq.com/cgi-bin/xlogin?appid=716027609&pt_3rd_aid=YOUR_QQ_CONNECT_APP_ID&daid=383&pt_skey_valid=0&style=9&s_url=http%3A%2F%2Fconnect.qq.com&refer_cgi=authorize&which=&response_type=code&client_id=YOUR_QQ_CONNECT_APP_ID&redirect_uri=http%3A%2F%2Fwetest.qq.com%2Fauth%2Fqqconnect&state=check";

        mWebView.setWebViewClient(new WebQQLoginClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 可用JS
        webSettings.setUseWideViewPort(true);//自适应手机屏幕
        webSettings.setLoadWithOverviewMode(true);//自适应手机屏幕
        webSettings.setBuiltInZoomControls(true);//显示放大缩小按钮
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
        mWebView.loadUrl(URL);
        // The full URL is logged at verbose level so the loaded address can be checked in logcat.
        Log.v(GlobalSettings.LOG_TAG, "load url " + URL);
    }

    /**
     * 清除WebView的Cookie
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= 22) {
            // On API 22+ only removeAllCookies is called before flush; older devices also remove
            // session cookies inside a CookieSyncManager session.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }

    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens a fresh LoginActivity and returns true, so the default back handling is
        // skipped.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            // The WebView is detached before destroy() so it is no longer in the view tree when it
            // is torn down.
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }

            mWebView.removeAllViews();
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No menu items are inflated; returning true still lets the empty menu show.
        return true;
    }

    private class WebQQLoginClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean flag;
            // Matched by substring, so these pages are sent to an external app through ACTION_VIEW
            // even with extra query text or fragments.
            if (url.contains("https://ssl.ptlogin2.qq.com/j_newreg_url")
                    || url.contains("https://ssl.ptlogin2.qq.com/ptui_forgetpwd")
                    || url.contains("http://id.qq.com/index.html#account")
                    || url.contains("http://support.qq.com/write.shtml?guest")) {
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                flag = true;
            } else if (!mLoginFlag && (url.equals("https://wetest.qq.com/") || url.equals("https://wetest.qq.com/register/complete"))) {

                CookieSyncManager.createInstance(WebQQLoginActivity.this);
                // The cookie is read for the URL that matched, so both site pages give their own
                // cookie.
                String cookie = CookieManager.getInstance().getCookie(url);
                CookieInfo cookieInfo = new CookieInfo();
                if (cookie != null) {
                    // A null cookie leaves CookieInfo unfilled, but it is still stored below with
                    // tag 2001.
                    LoginManager.parseCookie(cookie, cookieInfo);
                }
                LoginManager.setCookie(cookieInfo, 2001);

                // Posting to mHandler hands the login to WebQQLoginRunnable, which starts its own
                // worker thread.
                mHandler.post(new WebQQLoginRunnable());
                // Returning true keeps the WebView from loading the site page after the cookie has
                // been captured.
                flag = true;
            } else {
                // Any other URL, including the two site pages once mLoginFlag is true, is loaded
                // in this same WebView.
                view.loadUrl(url);
                flag = false;
            }
            return flag;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    /**
     * Created when the activity is constructed, so handleMessage runs on the thread that created
     * the activity.
     */
    static class WebQQLoginHandler extends Handler {
        private final WeakReference<WebQQLoginActivity> mActivity;
        private final WebQQLoginActivity mContext;

        public WebQQLoginHandler(WebQQLoginActivity activity) {
            mActivity = new WeakReference<WebQQLoginActivity>(activity);
            mContext = activity;
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://自动登陆成功;
                    // The flag is set before finish() so any later site redirect does not start
                    // another login.
                    mContext.mLoginFlag = true;
                    mContext.finish();
                    // finish() only schedules the close, so mContext is still a usable context for
                    // autoLoginSuccess.
                    LoginManager.autoLoginSuccess(mContext, mContext.conninfo.getResult());
                    break;
                case 1://自动登录失败
                    // On failure only a log entry is written and the WebView stays open for
                    // another attempt.
                    Log.e(GlobalSettings.LOG_TAG, "WebQQLogin Fail : " + mContext.conninfo.getResult());
                    break;
                default:
                    Log.e(GlobalSettings.LOG_TAG, "LoginWebQQResult is error : " + msg.what);
                    break;
            }

        }
    }

    class WebQQLoginRunnable implements Runnable {
        final WebQQLoginActivity activity = WebQQLoginActivity.this;

        @Override
        public void run() {

            // autoLogin runs on a new thread so it never blocks the handler's thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final Message message = mHandler.obtainMessage();
                    // The result is stored in the field before the message is sent, so the handler
                    // sees this attempt's ConnInfo.
                    conninfo = LoginManager.autoLogin(activity);
                    if (!conninfo.isSuccess()) {
                        message.what = 1;
                    } else {
                        message.what = 0;
                    }
                    // what is 0 for success and 1 for failure; the handler logs any other value as
                    // an error.
                    mHandler.sendMessage(message);
                }
            }).start();
        }
    }

    /**
     * 登录返回处理
     */
    private Handler mHandler = new WebQQLoginHandler(this);
}
