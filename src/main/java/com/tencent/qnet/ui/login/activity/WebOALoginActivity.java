/*
 * Hosts a WebView for the OA web login and turns its final redirect into an app login. The page
 * loads with cache and cookies cleared. When the WebView is about to go to the site's root page,
 * WebLoginClient reads that page's cookie, parses it and stores it through LoginManager.setCookie.
 * It then posts WebOALoginRunnable to mHandler. The runnable calls LoginManager.autoLogin on a
 * fresh thread and reports success or failure to WebOALoginHandler on the thread that created the
 * activity. Back and the toolbar arrow both open a new LoginActivity, because the launching
 * LoginActivity cleared the task.
 */
package com.tencent.qnet.ui.login.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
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
import android.webkit.SslErrorHandler;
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

public class WebOALoginActivity extends AppCompatActivity {

    /**
     * Written by the worker thread in WebOALoginRunnable before it sends its message, and read by
     * WebOALoginHandler when that message arrives.
     */
    private ConnInfo conninfo;
    private WebView mWebView;
    private String URL;
    /**
     * Only WebOALoginHandler sets this, on success, and shouldOverrideUrlLoading checks it so the
     * root-page redirect triggers login only while it is false.
     */
    private boolean mLoginFlag;//true-已登录；false-未登录
    private Toolbar toolbar;
    private int finish=0;


    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_oalogin);

        //holder toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final WebOALoginActivity activity = this;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the login screen rather than going back, since no LoginActivity is left
                // in the task.
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        });


        mWebView = (WebView) findViewById(R.id.webview);
        mLoginFlag = false;

        WebSettings webSettings = mWebView.getSettings();
        // setWebview enables JavaScript again, so the page works whichever of the two calls runs.
        webSettings.setJavaScriptEnabled(true);// 可用JS
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        try {
            // Build.VERSION_CODES.JELLY_BEAN 4.1 API Level 16
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Looked up by reflection and run only on API 16+; if the lookup or the call
                // throws, the error is printed and loading continues.
                Method m = mWebView.getSettings().getClass()
                        .getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (m != null) {
                    m.invoke(mWebView.getSettings(), false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The WebView client and settings are applied before the page loads.
        setWebview();
    }

    /*
     * 跳转到web，开始登陆；
     * */
    public void setWebview() {
        mWebView.clearCache(true);
        // Cache and cookies are cleared before loading, so no earlier session's cookies are
        // present when the login page opens.
        clearCookies(this);
        URL = "https://tapd.tencent.com/ptlogin/ptlogins/login?site=WeTest&ref=https://wetest.qq.com/auth/tapd/";

        mWebView.setWebViewClient(new WebLoginClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);//可用JS
        webSettings.setUseWideViewPort(true);//自适应手机屏幕
        webSettings.setLoadWithOverviewMode(true);//自适应手机屏幕
        webSettings.setBuiltInZoomControls(true);//显示放大缩小按钮
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
        mWebView.loadUrl(URL);

    }

    /**
     * 清除WebView的Cookie
     */
    public static void clearCookies(Context context) {
        // API 22+ has the callback-based removal methods; flush() writes the empty cookie store to
        // disk.
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().flush();
        } else {
            // Older devices need CookieSyncManager around the removal, and sync() pushes the
            // cleared state to storage.
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }

    }

    /**
     * Watches navigation only; the page start and finish overrides just defer to the superclass.
     */
    private class WebLoginClient extends WebViewClient {



        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            // Cancels the load on any certificate error, so the page fails rather than going on.
            handler.cancel();
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Exact string match: any other URL, or this one after a successful login, is left for
            // the WebView to load.
            if (!mLoginFlag && url.equals("https://wetest.qq.com/")) {
                String cookie = CookieManager.getInstance().getCookie("https://wetest.qq.com/");
                // The cookie is read before this sync call, so it reflects the in-memory store.
                CookieSyncManager.createInstance(WebOALoginActivity.this).sync();
                CookieInfo cookieInfo = new CookieInfo();
                if (cookie != null) {
                    // With no cookie the CookieInfo stays unfilled but is still stored with the
                    // same tag below.
                    LoginManager.parseCookie(cookie, cookieInfo);
                }
                // Tag 2002 separates this web OA cookie from the 2001 that WebQQLoginActivity
                // passes.
                LoginManager.setCookie(cookieInfo, 2002);
                // Posting moves the login onto the handler's thread, and the runnable starts its
                // own worker thread.
                mHandler.post(new WebOALoginRunnable());
                // Returning true keeps the WebView from opening the redirect target.
                return true;
            }
            return false;
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens a fresh LoginActivity and returns true, so the default back handling does not
        // also run.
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
            // The WebView is detached from its parent before destroy() so it is no longer in the
            // view tree when it is torn down.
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
        // No menu is inflated; returning true still lets the empty options menu show.
        return true;
    }

    class WebOALoginRunnable implements Runnable {
        final WebOALoginActivity activity = WebOALoginActivity.this;

        @Override
        public void run() {

            // autoLogin runs on a new thread, not on the handler's thread, so the UI is not
            // blocked while it works.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Message message = mHandler.obtainMessage();
                    // Stored in the activity field so the handler can read the result after the
                    // message arrives.
                    conninfo = LoginManager.autoLogin(activity);

                    if (!conninfo.isSuccess()) {
                        message.what = 1;
                    } else {
                        message.what = 0;
                    }
                    // The message carries only what: 0 for success, 1 for failure.
                    mHandler.sendMessage(message);
                }
            }).start();
        }
    }

    /**
     * 登录返回处理
     */
    private Handler mHandler = new WebOALoginHandler(this);

    /**
     * Created when the activity is constructed, so its messages run on the thread that created the
     * activity.
     */
    static class WebOALoginHandler extends Handler {
        private final WeakReference<WebOALoginActivity> mActivity;
        private final WebOALoginActivity mContext;

        public WebOALoginHandler(WebOALoginActivity activity) {
            mActivity = new WeakReference<WebOALoginActivity>(activity);
            mContext = activity;
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://自动登陆成功;
                    // Setting the flag first stops later root-page redirects from starting another
                    // login.
                    mContext.mLoginFlag = true;
                    mContext.finish();
                    // finish() only schedules the close, so the activity can still serve as
                    // context for autoLoginSuccess.
                    LoginManager.autoLoginSuccess(mContext, mContext.conninfo.getResult());

                    break;
                case 1://自动登录失败
                    // On failure the WebView stays open so the user can retry the web login.
                    Log.e(GlobalSettings.LOG_TAG, "WebOALogin Fail : " + mContext.conninfo.getResult());
                    break;
                default:
                    Log.e(GlobalSettings.LOG_TAG, "LoginWebOAResult is error : " + msg.what);
                    break;
            }

        }
    }
}
