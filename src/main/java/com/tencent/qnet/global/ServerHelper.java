/*
 * Wraps the client's calls to a collection server whose host is chosen by
 * QnetApplication.ReleaseMode(). Every request goes through HttpProcessor. GET calls return a map
 * whose "state" entry is compared with the success value of QNET_HTTP_RESP_TYPE before "data" is
 * read. POST calls send a JSON object and count only HTTP status 200 as success. Failures are
 * logged and become null, 0 or false instead of being thrown.
 */
package com.tencent.qnet.global;

import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonObject;
import com.tencent.qnet.common.HttpProcessor;
import com.tencent.qnet.common.SystemUtil;
import com.tencent.qnet.tcpip.CommonMethods;
import com.tencent.qnet.ui.AppInfo;
import com.tencent.qnet.ui.AppProxyManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

public class ServerHelper {
    /**
     * Holds server addresses in the integer form that getIPArrFromHost produces; it starts as
     * null.
     */
    public static int[] QNET_SERVER_IP = null;

    private static final String NORMAL_SERVER_HOST = "collector.example";
    private static final String TEST_SERVER_HOST = "collector-staging.example";

    public static String getServerUrlPrefix() {
        // Both branches use the same path, so only the host differs; callers append an endpoint
        // name such as "login" straight after the trailing slash.
        return (QnetApplication.ReleaseMode()) ? String.format("https://%s/qnet/", NORMAL_SERVER_HOST) : String.format("https://%s/qnet/", TEST_SERVER_HOST);
    }

    public static int[] getIPArrFromHost()
    {
        // Resolves the current host and converts each address with CommonMethods.ipStringToInt,
        // keeping the resolver's order. Stays null when the lookup throws UnknownHostException or
        // returns no addresses, so callers must check for null.
        int[] qnetServerIp = null;
        try {
            InetAddress[] qnetInetAddrs = InetAddress.getAllByName(getServerHost());
            if (qnetInetAddrs != null && qnetInetAddrs.length > 0)
            {
                qnetServerIp = new int[qnetInetAddrs.length];
                for (int i = 0; i < qnetInetAddrs.length; i++)
                {
                    qnetServerIp[i] = CommonMethods.ipStringToInt(qnetInetAddrs[i].getHostAddress());
                }
            }
        } catch (UnknownHostException e) {
            Log.e(GlobalSettings.LOG_TAG, "ip to host failed : " + e.getMessage());
        }

        return qnetServerIp;
    }

    public static String getServerHost() {
        return (QnetApplication.ReleaseMode() ? NORMAL_SERVER_HOST : TEST_SERVER_HOST);
    }

    public static String QueryVersionUpdate(String versionName) {
        String res = null;
        String deviceUuid = versionName;
        // The version string is URL-encoded so that characters such as spaces or '&' cannot break
        // the query string.
        String localDeviceUuid = Uri.encode(deviceUuid);
        HashMap<String, String> retMap = HttpProcessor.httpGet(getServerUrlPrefix() + "getreleaselog?version=" + localDeviceUuid, true);
        if (retMap.containsKey("state")) {
            // Only a state equal to the success value, with a non-null "data" entry, yields a
            // result; every other case falls through to null.
            if (retMap.get("state") != null && retMap.get("state").trim().equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS.toString())) {
                res = retMap.get("data");
                if (res != null) {
                    return res;
                }
            }
            else
            {
                Log.e(GlobalSettings.LOG_TAG, "Failed To Get Http Response When Login");
            }
        }

        return null;
    }


    public static void reportStartInfo(String profileName)
    {
        try {
            // Sends the user name, the proxied app's label and package (empty strings when no app
            // is proxied), the profile name (empty for null) and pcap dumping as 1 or 0. The
            // status is only logged, and any exception is printed and swallowed.
            String userName = GlobalSettings.getInstance().getUserName();
            String proxyPkgName = "";
            String proxyAppName = "";
            AppInfo proxyApp = AppProxyManager.Instance.getProxyApp();
            if (proxyApp != null)
            {
                proxyAppName = proxyApp.getAppLabel();
                proxyPkgName = proxyApp.getPkgName();
            }

            String localProfileName = (profileName == null) ? "" : profileName;

            String url = String.format("%sreportstartinfo", ServerHelper.getServerUrlPrefix());
            JsonObject jUserInfo = new JsonObject();
            jUserInfo.addProperty("user_name", userName);
            jUserInfo.addProperty("package_name", proxyPkgName);
            jUserInfo.addProperty("app_name", proxyAppName);
            jUserInfo.addProperty("profile_name", localProfileName);
            jUserInfo.addProperty("dump_pcap", GlobalSettings.getInstance().dumpPcap() ? 1 : 0);

            String jDatas = jUserInfo.toString();

            int res = HttpProcessor.httpPost(url, jDatas);
            Log.v(GlobalSettings.LOG_TAG, "res : " + res);
            if (res != 200) {
                Log.e(GlobalSettings.LOG_TAG, "Failed to report start info to server...");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static int getQnetMinVersion() {
        // Returns the parsed minimum version on success. Returns 0 when the request fails or the
        // map lacks "state" or "data", and also when the data is not an integer, so 0 means
        // unknown. For example, data " 12 " is trimmed and parsed to 12.
        HashMap<String, String> retMap = HttpProcessor.httpGet(getServerUrlPrefix() + "getVersion");
       
        if (retMap != null && retMap.containsKey("state")) {
            String respString = retMap.get("state");
            if (respString != null && respString.trim().equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS.toString()))
            {
                int version = 0;

                if (retMap.containsKey("data")) {
                    respString = retMap.get("data").trim();
                    try {
                        version = Integer.parseInt(respString.trim());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    Log.i(GlobalSettings.LOG_TAG, "getQnetMinVersion version: " + respString);
                    return version;
                }
            }
        }
        Log.e(GlobalSettings.LOG_TAG, "getQnetMinVersion failed");

        return 0;
    }


    public static boolean reportUserInfo(String username, String loginTime, String appVersion) {
        boolean isSuccessful = false;

        String sysVersion = "";
        String modelName = "";
        // A failure to read device info leaves the system version and model as empty strings, and
        // the report is still sent.
        try {
            sysVersion = SystemUtil.getSystemVersion();
            modelName = SystemUtil.getSystemModel();
        }
        catch (Exception e)
        {
            Log.e(GlobalSettings.LOG_TAG, "Exception When Get Model Info:" + e.getMessage());
        }

        try {

            JsonObject jUserInfo = new JsonObject();
            // The username goes under the key "rtx"; the server reads the fields by these exact
            // names.
            jUserInfo.addProperty("rtx", username);
            jUserInfo.addProperty("app_ver", appVersion);
            jUserInfo.addProperty("sys_ver", sysVersion);
            jUserInfo.addProperty("model_name", modelName);

            String jDatas = jUserInfo.toString();

            int res = HttpProcessor.httpPost(getServerUrlPrefix() + "login", jDatas);
            // Only status 200 counts as success; any other status or an exception returns false
            // and logs an error.
            if(res == 200)
            {
                isSuccessful = true;
            }
        }
        catch (Exception e)
        {
            Log.e(GlobalSettings.LOG_TAG, "Exception When Report Login Status:" + e.getMessage());
        }

        if(!isSuccessful)
        {
            Log.e(GlobalSettings.LOG_TAG, "tapd Login Insert Failed");
        }

        return isSuccessful;
    }
}
