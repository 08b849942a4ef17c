/*
 * Runs the login screen, which offers two ways in: the QQ Connect SDK button, or a web OA login in
 * a separate activity. QQ login goes from mTencent.login to LoginCallBack, which stores the token
 * and openid in the "login_info" preferences and asks for user info. GetUserInfoCallBack then
 * saves the nickname and opens MainActivity. When the activity is created it also tries a silent
 * login on a worker thread. That thread tries LoginManager's OA auto-login first and then a QQ
 * Connect check, so the screen can close without any user action.
 */
package com.tencent.qnet.ui.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.connect.UserInfo;
import com.tencent.qnet.R;
import com.tencent.qnet.common.SystemUtil;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.login.activity.WebOALoginActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;
import com.tencent.qnet.ui.login.model.ConnInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Built in onCreate and shared by the click handler, both SDK callbacks and the auto-login
     * thread.
     */
    private Tencent mTencent;
    private ImageView qqLogin, oaLogin;
    private LoginCallBack loginCallBack=new LoginCallBack();  //第一次登录回调接口
    private GetUserInfoCallBack getUserInfoCallBack =new GetUserInfoCallBack();  //登录成功之后获取用户信息用的回调接口

    //start qq connect login callback
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ互联登录的请求码
        if (requestCode == 11101 || requestCode == 10102) {
            // Only these two request codes are handed to the SDK, which parses the result and
            // calls loginCallBack; other results reach only the superclass.
            Tencent.onActivityResultData(requestCode, resultCode, data, loginCallBack);
        }
    }

    //登录回调
    class LoginCallBack implements IUiListener {
        @Override
        public void onComplete(Object response) {
            Log.v(GlobalSettings.LOG_TAG, "LoginCallBack");

            JSONObject obj = null;
            try {
                obj = new JSONObject(response.toString());
                // Token and openid must be set before the UserInfo below is built, because it
                // reads them through mTencent.getQQToken().
                mTencent.setAccessToken(obj.getString("access_token"), "604800");
                mTencent.setOpenId(obj.getString("openid"));

                //保存登录数据
                SharedPreferences loginInfoSharePref = getSharedPreferences("login_info", 0);
                SharedPreferences.Editor loginInfoEditor=loginInfoSharePref.edit();
                // Mode 0 is Context.MODE_PRIVATE, and the same "login_info" file is written again
                // by GetUserInfoCallBack.
                loginInfoEditor.putString("qq_connect_openid", obj.getString("openid"));
                loginInfoEditor.putString("qq_connect_access",obj.getString("access_token"));
                loginInfoEditor.putLong("qq_connect_lastlogintime",System.currentTimeMillis());
                // commit() writes synchronously, so the openid, token and login time are on disk
                // before the user info request starts.
                loginInfoEditor.commit();

                //获取用户信息，若成功则进入主界面
                UserInfo info = new UserInfo(LoginActivity.this, mTencent.getQQToken());
                // This request is the only way the interactive QQ path reaches MainActivity: its
                // result goes to GetUserInfoCallBack.
                info.getUserInfo(getUserInfoCallBack);
            } catch (JSONException e) {
                // A missing key or bad JSON skips the user info request, so the user stays on the
                // login screen with no message.
                e.printStackTrace();
            }

        }

        @Override
        public void onError(UiError e) {
            // Failures and cancellations only log; the screen stays open so the user can press a
            // login button again.
            Log.e(GlobalSettings.LOG_TAG, "Login error.");
        }

        @Override
        public void onCancel() {
            Log.v(GlobalSettings.LOG_TAG, "Login cancel");
        }
    }

    //获取用户信息，若成功则进入主界面
    class GetUserInfoCallBack implements IUiListener {
        //start app main activity

        @Override
        public void onComplete(Object response) {
            Log.v(GlobalSettings.LOG_TAG, "GetUserInfoCallBack");
            JSONObject object = null;
            try {
                object = new JSONObject(response.toString());
                //获取昵称，保存
                if (object.has("nickname")) {
                    Log.v(GlobalSettings.LOG_TAG, "nick name : " + object.getString("nickname"));
                    SharedPreferences loginInfoSharePref = getSharedPreferences("login_info", 0);
                    SharedPreferences.Editor loginInfoEditor=loginInfoSharePref.edit();
                    loginInfoEditor.putString("qq_connect_nick", object.getString("nickname"));
                    loginInfoEditor.commit();
                    QnetApplication app= (QnetApplication)QnetApplication.getContext();

                    // Reads back the nickname just committed and copies it into the application
                    // settings under "nick", where it is applied asynchronously.
                    app.getmSetting().edit().putString("nick", loginInfoSharePref.getString("qq_connect_nick", "")).apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Placed after the try, so MainActivity opens even when the response has no nickname
            // or fails to parse.
            startMainActivity();
        }

        @Override
        public void onError(UiError e) {
            // A user info failure leaves the token saved but does not open MainActivity.
            Log.e(GlobalSettings.LOG_TAG, "user info error.");
        }

        @Override
        public void onCancel() {
            Log.v(GlobalSettings.LOG_TAG, "user info cancel");
        }
    }

    //end qq connect login callback


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext(),"");  //创建Tencent实例
        // Logging out any live session makes isSessionValid false, so the first tap on the QQ
        // button in onClick always starts a fresh SDK login.
        if (mTencent.isSessionValid()) {
            mTencent.logout(this);
        }

        oaLogin = (ImageView) findViewById(R.id.oalogin);
        qqLogin = (ImageView) findViewById(R.id.qqlogin);
        qqLogin.setOnClickListener(this);
        final LoginActivity activity = this;
        oaLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(activity, WebOALoginActivity.class);
                // NEW_TASK with CLEAR_TASK removes this activity from the task, which is why the
                // web login screens start a new LoginActivity on back instead of returning.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }
        });
        //自动登录
        if (LoginManager.IS_LOGIN) {  //如果已登录，退出登录界面，打开主界面
            // When LoginManager already reports a login, the screen hands straight over to
            // MainActivity and skips auto-login.
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {  //自动登录
            // Auto-login runs on its own thread so LoginManager.autoLogin stays off the UI thread;
            // it may finish this activity later from that thread.
            Thread autologinThread = new Thread(new AutoLoginRunnable());
            autologinThread.start();

        }

        try {
            TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
            // The version label is cosmetic, so any failure reading package info is only printed.
            txtVersion.setText(String.format("v%s", SystemUtil.getAppVersionInfo(this).versionName));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.qqlogin) {
            Log.v(GlobalSettings.LOG_TAG, "qq login onclick");
            // After a successful SDK login the session is valid, so later taps do nothing.
            if (!mTencent.isSessionValid()) {
                //第一次登录回调，里面通过setOpenId,setAccessToken,从而使mTencent.isSessionValid返回true
                mTencent.login(this, "all", loginCallBack);
            }
        }
    }

    /**
     * Called from GetUserInfoCallBack and from AutoLoginRunnable's worker thread; finishing stops
     * the user from going back to the login screen.
     */
    public void startMainActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        this.finish();
    }

    //自动登录线程
    class AutoLoginRunnable implements Runnable{
        final LoginActivity activity=LoginActivity.this;
        @Override
        public void run() {
            // OA auto-login is tried first; the stored QQ Connect login is checked only if it
            // fails.
            ConnInfo info = LoginManager.autoLogin(activity);
            if(info.isSuccess()){  //OA登录成功
                LoginManager.autoLoginSuccess(activity, info.getResult());   //保存登录信息，和打开MainActivity
                // autoLoginSuccess gets the activity as context, and only afterwards is the login
                // screen closed.
                activity.finish();
            }else if(LoginManager.isAutoQQConnectLogin(activity,mTencent)){  //QQ登录成功
                // When neither check succeeds, nothing happens and the user stays on the login
                // screen to choose a method.
                startMainActivity();
            }
        }
    }
}
