/*
 * Keeps one shared instance whose getters and setter go to QnetApplication's SharedPreferences on
 * every call, so QnetApplication.onCreate must have run before any of them. Text values default to
 * an empty string. The two firewall switches default to on and the pcap dump defaults to off.
 */
package com.tencent.qnet.global;

import android.content.SharedPreferences;

/**
 * Settings shared by the whole app, kept in QnetApplication.getmSetting().
 */
public class GlobalSettings {

    public static final String LOG_TAG = "Qnet";

    /** Keys of the settings screen's switches (res/xml/settings.xml uses the same). */
    public static final String KEY_SHOW_FW_INFO = "show_fw_info";
    public static final String KEY_SHOW_FW_CTRL = "show_fw_ctrl";
    public static final String KEY_DUMP_PCAP = "dump_pcap";

    private static final String KEY_NICK = "nick";
    private static final String KEY_LAST_LOGIN_DATE = "last_login_date";

    private static GlobalSettings sInstance;

    /** versionName of the installed app, set by MainActivity. */
    public String appVersion = "";

    /**
     * The method is synchronized, so two threads making the first call at once still get the same
     * instance.
     */
    public static synchronized GlobalSettings getInstance() {
        if (sInstance == null) {
            sInstance = new GlobalSettings();
        }
        return sInstance;
    }

    private SharedPreferences settings() {
        return ((QnetApplication) QnetApplication.getContext()).getmSetting();
    }

    public String getUserName() {
        return settings().getString(KEY_NICK, "");
    }

    public String getLastLoginDate() {
        return settings().getString(KEY_LAST_LOGIN_DATE, "");
    }

    public void setLastLoginDate(String date) {
        // commit writes the value synchronously before returning, so a read right after sees it.
        settings().edit().putString(KEY_LAST_LOGIN_DATE, date).commit();
    }

    public boolean dumpPcap() {
        return settings().getBoolean(KEY_DUMP_PCAP, false);
    }

    public boolean showFWInfo() {
        return settings().getBoolean(KEY_SHOW_FW_INFO, true);
    }

    public boolean showFWCtrl() {
        return settings().getBoolean(KEY_SHOW_FW_CTRL, true);
    }
}
