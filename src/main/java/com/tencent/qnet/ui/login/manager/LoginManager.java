package com.tencent.qnet.ui.login.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.tencent.qnet.common.HttpProcessor;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.global.QnetGlobalDefine;
import com.tencent.qnet.global.ServerHelper;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.login.model.ConnInfo;
import com.tencent.qnet.ui.login.model.CookieInfo;
import com.tencent.tauth.Tencent;

import java.util.HashMap;

/**
 * Keeps the login state: the web login's site cookie (asked to the server by autoLogin and saved
 * for the next start) and the QQ Connect token that LoginActivity saves in "login_info".
 */
public class LoginManager {

    /** True once a login succeeded in this process. */
    public static boolean IS_LOGIN = false;

    private static final String LOGIN_INFO = "login_info";
    private static final String KEY_SESSION_ID = "cookie_sessionid";
    private static final String KEY_CSRF_TOKEN = "cookie_csrftoken";
    private static final String KEY_LOGIN_TYPE = "cookie_login_type";
    private static final long QQ_TOKEN_LIFETIME_S = 604800;

    private static CookieInfo sCookieInfo;
    private static int sLoginType;

    /** Fills the session id and CSRF token from the site's "name=value; ..." cookie string. */
    public static void parseCookie(String cookieString, CookieInfo cookieInfo) {
        for (String pair : cookieString.split(";")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (name.equals("sessionid")) {
                cookieInfo.setSessionId(value);
            } else if (name.equals("csrftoken")) {
                cookieInfo.setCsrfToken(value);
            }
        }
    }

    /** Keeps the cookie and the login type (2001 QQ web, 2002 OA web) for autoLogin. */
    public static synchronized void setCookie(CookieInfo cookieInfo, int type) {
        sCookieInfo = cookieInfo;
        sLoginType = type;
    }

    /**
     * Asks the server who the session of the cookie set by setCookie (or else the one saved by an
     * earlier success) is. Success needs a body that names the user; it is the result.
     */
    public static ConnInfo autoLogin(Context context) {
        CookieInfo cookieInfo;
        int type;
        synchronized (LoginManager.class) {
            if (sCookieInfo == null || !sCookieInfo.hasCookie()) {
                SharedPreferences sp = context.getSharedPreferences(LOGIN_INFO, 0);
                CookieInfo saved = new CookieInfo();
                saved.setSessionId(sp.getString(KEY_SESSION_ID, ""));
                saved.setCsrfToken(sp.getString(KEY_CSRF_TOKEN, ""));
                if (saved.hasCookie()) {
                    sCookieInfo = saved;
                    sLoginType = sp.getInt(KEY_LOGIN_TYPE, 0);
                }
            }
            cookieInfo = sCookieInfo;
            type = sLoginType;
        }
        if (cookieInfo == null || !cookieInfo.hasCookie()) {
            return new ConnInfo(false, "no login cookie");
        }

        HashMap<String, String> retMap = HttpProcessor.httpGet(ServerHelper.getServerUrlPrefix()
                + "userinfo?sessionid=" + Uri.encode(cookieInfo.getLoginCookie()) + "&type=" + type);
        String state = retMap.get("state");
        String data = retMap.get("data");
        if (!QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS.toString().equals(state)) {
            return new ConnInfo(false, "userinfo request failed: " + state);
        }
        if (data == null || HttpProcessor.GetUserNameFromJason(data, "nick").isEmpty()) {
            return new ConnInfo(false, "session refused: " + data);
        }
        return new ConnInfo(true, data);
    }

    /** Stores the user name and the cookie, marks the login and opens MainActivity. */
    public static void autoLoginSuccess(Activity activity, String result) {
        String nick = HttpProcessor.GetUserNameFromJason(result, "nick");
        QnetApplication app = (QnetApplication) QnetApplication.getContext();
        app.getmSetting().edit().putString("nick", nick).commit();

        synchronized (LoginManager.class) {
            if (sCookieInfo != null) {
                activity.getSharedPreferences(LOGIN_INFO, 0).edit()
                        .putString(KEY_SESSION_ID, sCookieInfo.getLoginCookie())
                        .putString(KEY_CSRF_TOKEN, sCookieInfo.getCsrfToken())
                        .putInt(KEY_LOGIN_TYPE, sLoginType)
                        .commit();
            }
            IS_LOGIN = true;
        }

        Intent intent = new Intent();
        intent.setClass(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * True when "login_info" holds a QQ openid and token saved less than 604800 s ago; they are
     * handed to the Tencent instance.
     */
    public static boolean isAutoQQConnectLogin(Activity activity, Tencent tencent) {
        SharedPreferences sp = activity.getSharedPreferences(LOGIN_INFO, 0);
        String openId = sp.getString("qq_connect_openid", "");
        String accessToken = sp.getString("qq_connect_access", "");
        long ageS = (System.currentTimeMillis() - sp.getLong("qq_connect_lastlogintime", 0)) / 1000;
        if (openId.isEmpty() || accessToken.isEmpty() || ageS < 0 || ageS >= QQ_TOKEN_LIFETIME_S) {
            return false;
        }
        tencent.setAccessToken(accessToken, String.valueOf(QQ_TOKEN_LIFETIME_S - ageS));
        tencent.setOpenId(openId);
        IS_LOGIN = true;
        return true;
    }

    /** Forgets the saved cookie, the QQ token and the user name. */
    public static synchronized void logOut(Context context) {
        context.getSharedPreferences(LOGIN_INFO, 0).edit().clear().commit();
        ((QnetApplication) QnetApplication.getContext()).getmSetting().edit().remove("nick").commit();
        sCookieInfo = null;
        sLoginType = 0;
        IS_LOGIN = false;
    }
}
