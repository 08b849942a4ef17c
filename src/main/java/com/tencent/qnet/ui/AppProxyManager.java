package com.tencent.qnet.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the target app whose traffic is degraded. The choice is saved, so a new instance made
 * after a restart gets it back (without its icon).
 */
public class AppProxyManager {
    private static final String PREFS = "proxy_app";
    private static final String KEY_PKG = "pkg_name";
    private static final String KEY_LABEL = "app_label";

    public static AppProxyManager Instance;

    private final SharedPreferences mPrefs;
    private AppInfo mProxyApp;

    public AppProxyManager(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String pkg = mPrefs.getString(KEY_PKG, null);
        if (pkg != null) {
            mProxyApp = new AppInfo(pkg, mPrefs.getString(KEY_LABEL, pkg), null);
        }
        Instance = this;
    }

    /** The target app, or null when none was chosen. */
    public AppInfo getProxyApp() {
        return mProxyApp;
    }

    public void setProxyApp(AppInfo app) {
        mProxyApp = app;
        mPrefs.edit().putString(KEY_PKG, app.getPkgName()).putString(KEY_LABEL, app.getAppLabel()).commit();
    }
}
