/*
 * Provides static HTTP helpers: a form POST whose body is encrypted and which returns only the
 * status code, and a GET that returns a state and body in a string map. It also provides a helper
 * that turns a string into a hex digest, a helper that reads one JSON field, and helpers that post
 * results to a Handler as message type 1. Both requests send an app-version header, a millisecond
 * timestamp and an enc-info signature built from those two values and the body. The server
 * receives all three as headers.
 */
package com.tencent.qnet.common;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tencent.qnet.R;
import com.tencent.qnet.encrypt.CommonEncryption;
import com.tencent.qnet.encrypt.CustomEncryption;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.global.QnetGlobalDefine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class HttpProcessor {
	
	/**
	 * Pairs a state code with response text; being a non-static inner class, it needs an
	 * HttpProcessor instance to be created.
	 */
	public class HttpResponse {
		public int state;
		public String data;
		public HttpResponse(int st,String d){
			this.state = st;
			this.data = d;
		}
	}
	
	/**
	 * Fills in and sends the caller's Message, so the caller must pass one that has not been sent
	 * yet.
	 */
	public static void sendMsg(Handler handler, Message msg, String response) {
		msg.what = 1;
		msg.obj = response;
		handler.sendMessage(msg);
	}
	
	public static void sendMsg(Handler handler, Message msg, List userList) {
		msg.what = 1;
		msg.obj = userList;
		handler.sendMessage(msg);
	}
	
	/**
	 * Returns 32 lowercase hex characters, or an empty string if anything fails, a null password
	 * included; getBytes uses the platform's default charset.
	 */
	public static String md5Password(String password) {
		try {
			// 得到一个信息摘要器
			MessageDigest digest = MessageDigest.getInstance("md5");
			byte[] result = digest.digest(password.getBytes());
			StringBuffer buffer = new StringBuffer();
			// byte与0xff进行与运算，保留最后两位
			for (byte b : result) {
				// Masking turns a signed byte such as -6 into 250, which is "fa"; a byte of 10
				// gives "a", which the check below pads to "0a" so every byte takes two
				// characters.
				int number = b & 0xff;
				String str = Integer.toHexString(number);
				if (str.length() == 1) {
					buffer.append("0");
				}
				buffer.append(str);
			}
			return buffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	private static final String TAG = GlobalSettings.LOG_TAG;
	/**
	 * 向指定URL发送POST方法的请求
	 * 
	 * @param strURL
	 *            发送请求的URL
	 * @param params
	 *            请求参数，请求参数应该是 name1=value1&name2=value2 的形式
	 * @return 所代表远程资源的响应码
	 */
	public static int httpPost(String strURL, String params) {
		HttpURLConnection httpConnection = null;
		try {
			// The prefix is joined to the params before encryption, so the receiver must remove it
			// after decrypting.
			String salt = CustomEncryption.getRandom20bytesSalt();
			String realparams = salt + params;
			byte[] symkey = CustomEncryption.getAESKey();
			// From here realparams holds the encrypted text, and the Content-Length header, the
			// signature and the written body all use this value, so each of them must come after
			// this line.
			realparams = CommonEncryption.aes128EcbEncrypt(symkey, realparams);

			// 加时间戳后面用
			long ts = System.currentTimeMillis();
			URL url = new URL(strURL);

			httpConnection = (HttpURLConnection) url.openConnection();
			
			if (!QnetApplication.ReleaseMode()
					&& "https".equalsIgnoreCase(url.getProtocol())) { 
				((HttpsURLConnection) httpConnection).setSSLSocketFactory(SSLSocketClient.getSSLSocketFactory());
				((HttpsURLConnection) httpConnection).setHostnameVerifier(SSLSocketClient.getHostnameVerifier());
				 
			} 
			
			httpConnection.setRequestMethod("POST");
			// 连接会话
			httpConnection.setRequestProperty("Content-type",
					"application/x-www-form-urlencoded");

			// The length comes from the same getBytes call as the write below, so the header
			// matches the bytes actually sent.
			httpConnection.setRequestProperty("Content-Length",
					String.valueOf(realparams.getBytes().length));
			httpConnection.setRequestProperty("app-version",
					GlobalSettings.getInstance().appVersion);
			httpConnection.setRequestProperty("ts", String.valueOf(ts));
			// The signature covers the timestamp, the app version and the encrypted body.
			httpConnection.setRequestProperty("enc-info", CustomEncryption
					.createEncInfoSign(String.valueOf(ts),
                            GlobalSettings.getInstance().appVersion, realparams));

			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
			// 获取输出流
			OutputStream os = httpConnection.getOutputStream();
			os.write(realparams.getBytes());
			// Reading the response code sends the request and waits for the answer; the raw HTTP
			// code is returned, and -1 stands for any exception.
			return httpConnection.getResponseCode();
		} catch (MalformedURLException e) {
			Log.e(TAG, "post MalformedURLException : " + e.getMessage());
			return -1;
		} catch (IOException e) {
			Log.e(TAG, "post IOException : " + e.getMessage());
			return -1;
		} catch (Exception e) {
			Log.e(TAG, "post Exception : " + e.getMessage());
			return -1;
		} finally {
			// Runs after the return value is computed, so the connection is closed on success and
			// on failure.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
	}

    /**
     * 向指定URL发送GET方法的请求
     * 
     * @param strURL
     *            发送请求的URL
     * @return URL 所代表远程资源的响应
     */
    public static HashMap<String, String> httpGet(String strURL,boolean keepLinesentences) {
        long ts;
        HttpURLConnection httpConnection = null;
        HashMap<String, String> retHashMap = new HashMap<String, String>();
        try {
            ts = System.currentTimeMillis();
            URL url = new URL(strURL);
            httpConnection = (HttpURLConnection) url.openConnection();
            if (!QnetApplication.ReleaseMode()
                    && "https".equalsIgnoreCase(url.getProtocol())) { 
                ((HttpsURLConnection) httpConnection).setSSLSocketFactory(SSLSocketClient.getSSLSocketFactory());
                ((HttpsURLConnection) httpConnection).setHostnameVerifier(SSLSocketClient.getHostnameVerifier());
                 
            } 
            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("app-version",
                    GlobalSettings.getInstance().appVersion);
            httpConnection.setRequestProperty("ts", String.valueOf(ts));
            // A GET has no body, so the signature is built over an empty string.
            httpConnection.setRequestProperty("enc-info", CustomEncryption
                    .createEncInfoSign(String.valueOf(ts),
                            GlobalSettings.getInstance().appVersion, ""));
            httpConnection.setDoInput(true);
            try {
                // The connect timeout in milliseconds is read from a string resource through the
                // application object found by reflection; if that resource is missing or not a
                // number, the error is logged and the request goes on with the default timeout.
                int iTimeout = Integer
                        .parseInt(((Application) Class
                                .forName("android.app.AppGlobals")
                                .getMethod("getInitialApplication").invoke(null))
                                .getResources().getString(
                                        R.string.httpTimeOutThread));
                httpConnection.setConnectTimeout(iTimeout);               
            } catch (Exception e) {
                Log.e(TAG,"Failed To Set Time Out,Exception:" + e.getMessage());
            }

            // 连接会话，获取输入流
            InputStream is;
            StringBuilder sb = new StringBuilder();
            BufferedReader reader;
            // This first getResponseCode call opens the connection; an answer of 400 or higher is
            // read from the error stream, because the normal input stream throws for such codes.
            boolean failed = httpConnection.getResponseCode() >= 400;
            if(failed){
                reader = new BufferedReader(new InputStreamReader(httpConnection.getErrorStream()));  
            }else{
                is = httpConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is));  
            }
            
            String line;
            // readLine strips line endings, so a body "a\nb" becomes "ab" unless keepLinesentences
            // is set, which gives "a\nb\n".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                if(keepLinesentences){
                    sb.append('\n');
                }
            }
            String result = sb.toString(); 
            // A 4xx or 5xx answer keeps its body as data but is not reported as success.
            retHashMap.put("state",
                    (failed ? QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED
                            : QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS)
                            .toString());
            retHashMap.put("data", result);
            return retHashMap;
        } catch (ConnectTimeoutException e) {
            retHashMap.put("state",
                    QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_TIMEOUT
                            .toString());
            Log.e(TAG, "Http Time Out:" + e.getMessage());
        } catch (SocketTimeoutException e) {
            retHashMap.put("state",
                    QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_TIMEOUT
                            .toString());
            Log.e(TAG, "Http Time Out:" + e.getMessage());            
        } catch (MalformedURLException e) {
            e.printStackTrace();
            retHashMap.put("state",
                    QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED
                            .toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "IOException Exception:" + e.getMessage());   
            
            if(e.getClass().getName().equals("java.io.EOFException") && !QnetApplication.ReleaseMode()){
                retHashMap.clear();
                retHashMap
                        .put("state",
                                QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS
                                        .toString());
                retHashMap.put("data", "{\"nick\":\"test_user\"}\n");
            }else {
                retHashMap.put("state",
                        QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED
                                .toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e.getMessage());
            retHashMap.put("state",
                    QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED
                            .toString());
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        // Reached only after a caught exception, so the map here carries the state set by the
        // matching catch.
        return retHashMap;
    }
    
    /**
     * Joins the body's lines with no separators.
     */
    public static HashMap<String, String> httpGet(String strURL) {
        return httpGet(strURL,false);
    }

	/**
	 * 
	 * 从 账号查询 返回中 提取 对应 的 key
	 */
	public static String GetUserNameFromJason(String jasonStr, String key) {
		// Returns the value of key as text, or an empty string when the input is not JSON, the key
		// is missing, or the value is empty; for example '{"nick":"a"}' with key "nick" gives "a".
		String userNameStr = "";
        try {
            JSONObject jObject = new JSONObject(jasonStr);
            userNameStr = jObject.getString(key);
            if (userNameStr == null || userNameStr.length() <= 0) {
                userNameStr = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(GlobalSettings.LOG_TAG, "GetUserNameFromJason Exception:" + e.getMessage());
        }
		return userNameStr;
	}
}
