package com.tencent.qnet.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Facts about the installed app and the device.
 */
public class SystemUtil {

    /** The installed app's PackageInfo (versionCode, versionName). */
    public static PackageInfo getAppVersionInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /** Android release, e.g. "15". */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /** Device model. */
    public static String getSystemModel() {
        return Build.MODEL;
    }
}
