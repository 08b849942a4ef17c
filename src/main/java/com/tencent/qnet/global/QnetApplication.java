package com.tencent.qnet.global;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

/**
 * The application: gives static access to itself and to the app's settings.
 */
public class QnetApplication extends Application {

    private static QnetApplication sInstance;

    private SharedPreferences mSetting;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mSetting = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public static Context getContext() {
        return sInstance;
    }

    /** The app's settings: the user name, the last login date and the settings screen's switches. */
    public SharedPreferences getmSetting() {
        return mSetting;
    }

    /** A debuggable build talks to the test server; any other build is a release. */
    public static boolean ReleaseMode() {
        return (sInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
