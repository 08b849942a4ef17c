/*
 * Runs the main screen where the user picks a target app and a network profile, then starts or
 * stops LocalVpnService to apply that profile. On creation it records the app version and starts
 * background threads that report a daily login and check a minimum version. It then wires the
 * toolbar, app picker, start/stop button, profile list and a status listener on LocalVpnService.
 * Choosing a profile marks it Selected through ProposalManager, copies its integer parameters into
 * the NetworkConfig singleton by reflection, and notifies FWService, which can switch profiles
 * back through profileChangedByFW. A static field exposes the newest instance, and the public
 * m_profile_sync_handler takes profile-load results as messages.
 */
package com.tencent.qnet.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qnet.R;
import com.tencent.qnet.common.SystemUtil;
import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.global.QnetGlobalDefine;
import com.tencent.qnet.global.ServerHelper;
import com.tencent.qnet.net.NetConfigChange;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.float_window.FWService;
import com.tencent.qnet.ui.login.LoginActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;
import com.tencent.qnet.ui.profile.NetEditActivity;
import com.tencent.qnet.ui.profile.NetProfileAdapter;
import com.tencent.qnet.ui.profile.NetProfileItem;
import com.tencent.qnet.ui.settings.SettingsActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Registered with LocalVpnService as a status listener; mIsRunning tracks the state the button
 * shows, which can differ from LocalVpnService.IsRunning while a start waits for VPN consent.
 */
public class MainActivity extends AppCompatActivity implements  LocalVpnService.onStatusChangedListener{

    /**
     * Passed to startActivityForResult with the system VPN consent intent; onActivityResult uses
     * it to either start the service or reset the button.
     */
    private static final int START_VPN_SERVICE_REQUEST_CODE = 2017;

    /**
     * Requested running state shown by the button. onButtonTestClicked toggles it before comparing
     * with LocalVpnService.IsRunning, and setButtonTextStatus overwrites it on every status change
     * or refused consent.
     */
    private boolean mIsRunning;
    private Button mButtonTest;

    /**
     * Holds the most recently constructed instance; nothing in this class clears it.
     */
    private static MainActivity mainActivity;


    public static MainActivity getMainActivity()
    {
        return mainActivity;
    }

    public MainActivity()
    {
        super();


        // Set before onCreate runs, so a caller of getMainActivity can get an instance whose views
        // are not yet inflated.
        mainActivity = this;



    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The layout must exist before initUI, because every init step looks views up by id.
        setContentView(R.layout.activity_main);


        initGlobalSettings();

        // Both threads started here post their UI work with runOnUiThread; posted work runs only
        // after onCreate returns, so initUI has already set m_profileListView, which
        // refreshNetProfilesList reads.
        initLogin();

        initUI();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: START_VPN_SERVICE_REQUEST_CODE is VPN consent, NetEditActivity.ACTIVITY_CODE is
        // the profile editor, and 2081 is the app picker.
        switch (requestCode)
        {
            case START_VPN_SERVICE_REQUEST_CODE:

                // Consent granted starts the service. A refusal resets the label and mIsRunning to
                // false, undoing the toggle made in onButtonTestClicked.
                if (resultCode == RESULT_OK) {
                    startVPNService();
                }
                else
                {
                    setButtonTextStatus(false);

                }


                break;

            case NetEditActivity.ACTIVITY_CODE:

                // The editor's extras carry the edited profile's ID, which onEditActivityReturn
                // stores before reloading the list.
                if (resultCode == RESULT_OK) {
                            onEditActivityReturn(data);
                        }
                        break;


            case 2081:
                if (resultCode == RESULT_OK)
                {
                            String proxyProgram = data.getStringExtra("ProxyProgram");

                            // The label and icon are read back from
                            // AppProxyManager.Instance.getProxyApp().
                            updateTestProgramUI();

                        }

                default:
                    break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Kept so the menu can be reached after inflation.
        m_menu = menu;

        MenuItem item = menu.findItem(R.id.menu_login_out);
        // The logout title gets the stored user name in parentheses; a label "Log out" with user
        // "u1" becomes "Log out(u1)".
        item.setTitle(String.format("%s(%s)", getResources().getString(R.string.menu_logout), GlobalSettings.getInstance().getUserName()));


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_quit:

                // Stopping is done only by clearing this static flag, the same way
                // onButtonTestClicked stops the test, before the task is finished and removed.
                if (LocalVpnService.IsRunning == true)
                {
                    LocalVpnService.IsRunning = false;
                }
                finishAndRemoveTask();
                return true;


            case R.id.menu_settings:

                    Intent intent = new Intent(this, SettingsActivity.class);
                    startActivity(intent);

                return true;

            case R.id.menu_login_out:

                // Logout is refused while the VPN runs; the dialog's OK button only dismisses it.
                if (true == LocalVpnService.IsRunning)
                {
                    AlertDialog alertDialog = new
                            AlertDialog.Builder(this)
                            .setMessage(getResources().getString(R.string.menu_logout_tips))
                            .setPositiveButton(getResources().getString(R.string.dialog_btn_OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create();
                    alertDialog.show();
                }
                else
                {
                    // Logs out, clears ProposalManager's proposals, opens the login screen and
                    // finishes this activity, so the back stack does not return here.
                    LoginManager.logOut(this);

                    ProposalManager.GetInstance().Clear();

                    Intent i = new Intent();
                    i.setClass(this, LoginActivity.class);
                    startActivity(i);
                    finish();

                }


                // Unlike quit and settings, this case falls through to
                // super.onOptionsItemSelected.
                break;

            default:
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStatusChanged(String status, Boolean isRunning) {

        // Button label and mIsRunning follow the reported state before the status text is logged
        // and shown as a toast.
        UpdateVPNStatusChanged(isRunning);

        onLogReceived(status);

        Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
        if(isRunning)
        {
            // When the VPN comes up, the chosen app is launched and the floating window service is
            // started. When it goes down, that service is stopped if it runs.
            Intent intent = getPackageManager().getLaunchIntentForPackage(AppProxyManager.Instance.getProxyApp().getPkgName());

            if (intent != null)
                startActivity(intent);
            Intent i = new Intent(MainActivity.this, FWService.class);
            startService(i);
        }
        else if (FWService.getInstance() != null)
        {
            FWService.getInstance().stopSelf();
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onLogReceived(String logString) {

    }


    private void UpdateVPNStatusChanged(boolean isRunning)
    {
        setButtonTextStatus(isRunning);
    }


    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // Pairs with addOnStatusChangedListener in initService, so the service stops calling back
        // into this instance once it is destroyed.
        LocalVpnService.removeOnStatusChangedListener(this);
        super.onDestroy();
    }


    private void onEditActivityReturn(Intent data)
    {
        // data and its extras must be non-null here. getString yields null when "ID" is absent,
        // and updateProfileSelected later compares m_currentEditID with the selected profile's ID.
        Bundle bundle = data.getExtras();
        m_currentEditID = bundle.getString("ID");

        refreshNetProfilesList();

    }

    private void onNetConfigChanged(boolean updateFW)
    {

        // NetworkConfig is refreshed whether or not the VPN runs; the toast appears only while it
        // runs.
        UpdateNetworkConfig();

        if (LocalVpnService.IsRunning)
        {
            String activatedTip = getResources().getString(R.string.toast_net_config_activated);
            // Callers (onNetProfileChanged and updateProfileSelected) set m_currentSelectedProfile
            // before calling, so it is not null here.
            Toast.makeText(this, String.format("[%s] %s", m_currentSelectedProfile.getProfile().Name, activatedTip), Toast.LENGTH_SHORT).show();


        }

        // profileChangedByFW passes its own caller's flag through, so a change can skip notifying
        // FWService.
        if (FWService.getInstance() != null && updateFW == true)
        {

            FWService.getInstance().onProfileChanged();

        }
    }

    /**
     * ID of the profile last returned by the editor. It stays set after use, so any later
     * selection update of that same profile re-applies the network config.
     */
    private String m_currentEditID;

    private void updateTestProgramUI()
    {
        ImageView imageView = (ImageView) findViewById(R.id.imageViewPkg);
        TextView textView = (TextView) findViewById(R.id.textViewPkg);

        AppInfo app = AppProxyManager.Instance.getProxyApp();
        if(app != null)
        {
            textView.setText(String.format("%s >", app.getAppLabel()));
            // With no cached icon, the icon is loaded from PackageManager by package name. If the
            // package is gone, NameNotFoundException is logged and the image view keeps its
            // previous drawable.
            if (app.getAppIcon() == null)
            {
                try {
                    ApplicationInfo appInfo = getPackageManager()
                            .getApplicationInfo(app.getPkgName(), 0);
                    Drawable icon = getPackageManager().getApplicationIcon(appInfo);
                    imageView.setImageDrawable(icon);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                imageView.setImageDrawable(app.getAppIcon());
            }
        }
        else
        {
            // With no app chosen, the default system icon and the "select program" prompt are
            // shown; both label forms end in " >".
            imageView.setImageDrawable(getResources().getDrawable(android.R.drawable.sym_def_app_icon, null));

            textView.setText(String.format("%s >", getResources().getString(R.string.lable_click_select_progress)));
        }

    }

    private  void initUI()
    {
        initReleaseMode();

        // The handler exists before the profile list is built, so profile-load messages have a
        // receiver.
        initSyncHandler();

        initToolbar();

        initAppManager();

        // mButtonTest must be assigned before anything calls setButtonTextStatus, which
        // dereferences it.
        initButtonTest();

        initNetTemplateUI();

        // The status listener is registered last, after the button and list exist, because its
        // callbacks update both.
        initService();


    }

    private void initReleaseMode()
    {
        // Builds that are not release mode get a "[test]" title suffix in opaque red (ARGB
        // 0xFFFF0000).
        if (false == QnetApplication.ReleaseMode())
        {
            TextView textView = (TextView)findViewById(R.id.toolbar_title);

            textView.setText(textView.getText() + "[test]");
            textView.setTextColor(0xFFFF0000);
        }
    }



    private void initService()
    {
        LocalVpnService.addOnStatusChangedListener(this);
    }

    public Handler m_profile_sync_handler;

    private void initSyncHandler()
    {

        final MainActivity activity = this;

        // The no-argument Handler binds to the looper of the creating thread, here the UI thread,
        // so handleMessage may touch views.
        m_profile_sync_handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {

                // arg1 carries a QnetMessageType ordinal and obj an optional error string; types
                // other than the two below are ignored.
                int msgType = msg.arg1;

                String strError = (String)msg.obj;

                if (msgType == QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOADED.ordinal())
                {
                    activity.refreshNetProfilesList();
                }
                else if(msgType == QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOAD_FAILED.ordinal())
                {
                    activity.showNormalDialog(strError);
                }
            }
        };
    }

    /**
     * Shown when profile download fails; its only button finishes and removes the task.
     */
    private void showNormalDialog(String strError){
        String title = getResources().getString(R.string.profileDownLoadTitle);

        AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(this);
        normalDialog.setTitle(title);

        String strTips = getResources().getString(R.string.profileDownLoadHttpErrorTips);
        // Surrounding spaces are ignored. Text equal to HTTP_RESP_TIMEOUT's string form selects
        // the timeout tip, while null, UNDEFINED or any other value keeps the HTTP error tip.
        if (strError != null && strError.trim().equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_TIMEOUT.toString()))
        {
            strTips = getResources().getString(R.string.profileDownLoadTimeOutTips);
        }
        else if (strError != null && strError.trim().equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED.toString()))
        {
            strTips = getResources().getString(R.string.profileDownLoadHttpErrorTips);
        }



        normalDialog.setMessage(strTips);

        final MainActivity activity = this;


        normalDialog.setPositiveButton(getResources().getString(R.string.versionUpdateConfirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finishAndRemoveTask();

                    }
                });


        // 显示
        normalDialog.show();
    }


    private  void initButtonTest()
    {

        final MainActivity activity = this;

        mButtonTest = (Button)findViewById(R.id.buttonTest);

        mButtonTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onButtonTestClicked();
            }
        });
        // The first label comes from the service's static flag, so a VPN already running when the
        // activity is recreated shows the stop label.
        setButtonTextStatus(LocalVpnService.IsRunning);


    }

    private void initAppManager()
    {
        // The new object is not stored here; later code reads AppProxyManager.Instance, first in
        // updateTestProgramUI on the next line.
        new AppProxyManager(this);

        updateTestProgramUI();

        final MainActivity activity = this;




        // 选择代理程序
        findViewById(R.id.layout_process).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // 代理运行时，不允许再切换
                if(LocalVpnService.IsRunning)
                {
                    // While the VPN runs, the chosen app cannot be changed; the dialog only
                    // informs.
                    AlertDialog alertDialog = new
                            AlertDialog.Builder(activity)
                            .setMessage(getResources().getString(R.string.msg_vpn_is_running))
                            .setPositiveButton(v.getResources().getString(R.string.dialog_btn_OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create();
                    alertDialog.show();

                }
                else
                {
                    Intent intent = new Intent(activity, AppManager.class);
                    // The picker's result returns to onActivityResult under request code 2081.
                    activity.startActivityForResult(intent,2081);
                }



            }
        });
    }

    private void initToolbar()
    {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // The built-in title is hidden; the layout's own toolbar_title view, which initReleaseMode
        // edits, shows the title instead.
        actionBar.setDisplayShowTitleEnabled(false);

    }

    /**
     * Updates mIsRunning and the label together, so the toggle in onButtonTestClicked starts from
     * what the user sees.
     */
    private void setButtonTextStatus(boolean isRunning)
    {
        mIsRunning = isRunning;

        if (isRunning)
        {
            mButtonTest.setText(getResources().getString(R.string.button_stop_test));
        }
        else
        {
            mButtonTest.setText(getResources().getString(R.string.button_start_test));
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static boolean checkOps(Context context) {
        try {

            Object appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager == null) {
                return false;
            }
            Class appOpsClass = appOpsManager.getClass();
            Class[] paramTypes = new Class[3];
            paramTypes[0] = Integer.TYPE;
            paramTypes[1] = Integer.TYPE;
            paramTypes[2] = String.class;
            Method method = appOpsClass.getMethod("checkOp", paramTypes);

            if (method != null) {
                Object[] args = new Object[3];
                args[0] = 24;
                args[1] = Binder.getCallingUid();
                args[2] = context.getPackageName();
                int mode = (Integer) method.invoke(appOpsManager, args);
                return mode == AppOpsManager.MODE_ALLOWED;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    @SuppressLint("NewApi")
    private boolean check_overlays_privilege() {

        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                Toast.makeText(this, "需要取得权限以使用悬浮窗", Toast.LENGTH_SHORT).show();
                startActivity(intent);
                return false;
            } else {
                return true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !checkOps(this)) {
            return true;

        } else {
            return true;
        }
    }

    private void onButtonTestClicked() {

        // Guards run in order (chosen app, selected profile, overlay permission), and each one
        // returns before mIsRunning is touched.
        if(AppProxyManager.Instance.getProxyApp() == null)
        {
            AlertDialog alertDialog = new
                    AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.msg_select_progress))
                    .setPositiveButton(getResources().getString(R.string.dialog_btn_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();
            alertDialog.show();

            return;
        }

        // 未设置网络模板
        if (m_currentSelectedProfile == null)
        {
            AlertDialog alertDialog = new
                    AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.msg_select_profile))
                    .setPositiveButton(getResources().getString(R.string.dialog_btn_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();
            alertDialog.show();
            return;
        }

        if (check_overlays_privilege() == false)
        {
            return;
        }

        // Toggle, then compare. Idle with both false: mIsRunning becomes true and differs, so
        // prepare is called; a null intent means consent exists and the service starts now,
        // otherwise onActivityResult finishes the start. Running with both true: it becomes false
        // and the flag is cleared. If the flags match after toggling, nothing happens.
        mIsRunning = !mIsRunning;
        if (LocalVpnService.IsRunning != mIsRunning) {

            if (mIsRunning) {

                Intent intent = LocalVpnService.prepare(this);
                if (intent == null) {
                    startVPNService();
                } else {
                    startActivityForResult(intent, START_VPN_SERVICE_REQUEST_CODE);
                }
            } else {
                LocalVpnService.IsRunning = false;
            }
        }
    }

    private void startVPNService()
    {

        // NetworkConfig is filled from the selected profile before startService is called.
        UpdateNetworkConfig();

        startService(new Intent(this, LocalVpnService.class));


        final MainActivity activity = this;

        // The report waits 3 seconds off the UI thread. The profile name is read when the wait
        // ends, so a profile chosen during the wait is the one reported.
        new Thread()
        {
            public void run()
            {
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                    Log.e(GlobalSettings.LOG_TAG, e.getMessage());
                }

                ServerHelper.reportStartInfo(activity.m_currentSelectedProfile.getProfile().Name);

            }
        }.start();

    }

    /**
     * For each name from NetProfile.getSortedList, the public NetworkConfig field of that name is
     * set to the profile's int value. getField throws NoSuchFieldException for an unknown name;
     * the catch then ends the loop, keeps fields already written, and skips setCurrentProfile.
     */
    private void UpdateNetworkConfig()
    {
        try
        {
            NetworkConfig config = NetworkConfig.Instance();
            if (m_currentSelectedProfile != null)
            {
                NetProfile profile = m_currentSelectedProfile.getProfile();

                List<String> paramNames = NetProfile.getSortedList();
                for (int i =0; i< paramNames.size(); i++)
                {
                    String paramName = paramNames.get(i);

                    Field field = NetworkConfig.class.getField(paramName);
                    if (field != null)
                    {
                        field.setInt(config, profile.getParamIntValue(paramName));
                    }

                }

                NetConfigChange.Instance.setCurrentProfile(profile);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }


    private Menu m_menu;



    private NetProfileItem m_currentSelectedProfile;

    /**
     * Null until a profile is first selected.
     */
    public NetProfileItem getCurrentSelectedProfile()
    {
        return m_currentSelectedProfile;
    }

    public View getCurrentSelectConfigView()
    {

        if (m_currentSelectedProfile == null) return null;

        return m_currentSelectedProfile.getView();
    }

    private void initNetTemplateUI()
    {
        m_profileListView = (ListView)findViewById(R.id.net_config_list);

        // The empty view is shown whenever the adapter has no items.
        m_profileListView.setEmptyView(findViewById(android.R.id.empty));

        refreshNetProfilesList();


        final MainActivity activity = this;

        m_profileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                NetProfileAdapter adapter = (NetProfileAdapter)m_profileListView.getAdapter();

                NetProfileItem item = (NetProfileItem)adapter.getItem(position);

                // Tapping the row whose view is already selected does nothing; any other tap
                // selects that item and notifies FWService.
                if (m_currentSelectedProfile == null)
                {
                    onNetProfileChanged(item,true);
                }
                else if (view != m_currentSelectedProfile.getView())
                {
                    onNetProfileChanged(item,true);
                }




            }
        });


        LinearLayout button = (LinearLayout) findViewById(R.id.btnAddProfile);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty ID is passed to the editor; its result comes back through
                // onActivityResult under NetEditActivity.ACTIVITY_CODE.
                Intent intent = new Intent(activity,NetEditActivity.class);
                intent.putExtra("ID", "");
                intent.putExtra("Select", false);

                activity.startActivityForResult(intent, NetEditActivity.ACTIVITY_CODE);
            }
        });
    }



    ListView m_profileListView;
    private List<NetProfile> profileList;



    private void refreshNetProfilesList()
    {
        if(profileList != null )
        {
            profileList.clear();
        }

        // The list is re-read from ProposalManager and converted to items. An existing adapter is
        // reused through setItems, otherwise one is created, and setAdapter runs in both cases to
        // rebind the ListView.
        profileList = ProposalManager.GetInstance().GetProposal();

        List<NetProfileItem> profileItemList = NetProfileAdapter.ConvertToProfileItemList(profileList);

        NetProfileAdapter adapter = (NetProfileAdapter)m_profileListView.getAdapter();

        if (adapter != null)
        {
            adapter.setItems(profileItemList);
        }
        else
        {
            adapter = new NetProfileAdapter(this,profileItemList);
        }
        m_profileListView.setAdapter(adapter);


        // FWService, if running, is told so its profile display follows the reloaded list.
        if (FWService.getInstance() != null)
        {
            FWService.getInstance().onProfileChanged();
        }

    }

    /**
     * Aligns one item's highlight with its Selected flag: a selected item takes over from the
     * current one, and an unselected item only loses its highlight. If the selected item's ID
     * equals m_currentEditID, the config is re-applied and FWService notified. Nothing is written
     * to ProposalManager here.
     */
    public void updateProfileSelected(NetProfileItem item)
    {
        if (item.getProfile().Selected == true)
        {
            if (m_currentSelectedProfile != null)
            {
                setProfileSelected(m_currentSelectedProfile.getView(), false);
            }

            m_currentSelectedProfile = item;
            setProfileSelected(m_currentSelectedProfile.getView(), true);


            if (m_currentEditID != null)
            {
                if (m_currentEditID.equals(m_currentSelectedProfile.getProfile().ID))
                {
                    onNetConfigChanged(true);
                }

            }
        }
        else
        {
            setProfileSelected(item.getView(),false);
        }

    }

    /**
     * The previous profile is unmarked and saved through EditProposal before the new one is marked
     * and saved, so this path leaves one saved profile marked Selected.
     */
    private void onNetProfileChanged(NetProfileItem item, boolean updateFW)
    {
        if (m_currentSelectedProfile != null)
        {
            //设置之前的目标为不选择
            NetProfile profile = m_currentSelectedProfile.getProfile();
            profile.Selected = false;
            ProposalManager.GetInstance().EditProposal(profile,false,true);

            setProfileSelected(m_currentSelectedProfile.getView(),false);
        }



        m_currentSelectedProfile = item;

        m_currentSelectedProfile.getProfile().Selected = true;
        ProposalManager.GetInstance().EditProposal(m_currentSelectedProfile.getProfile(),false,true);


        setProfileSelected(m_currentSelectedProfile.getView(),true);


        // Config is applied only after both saves and the highlight change, so the toast names the
        // new profile.
        onNetConfigChanged(updateFW);

    }

    /**
     * Null views are skipped, so a profile without a row view changes state only. A selected row
     * uses colorPrimary for name, description and indicator; an unselected one gets the default
     * text colors and a transparent indicator.
     */
    private void setProfileSelected(View view, boolean selected)
    {
        if(null != view )
        {
            TextView nameView = (TextView)view.findViewById(R.id.template_name);

            TextView descView = (TextView)view.findViewById(R.id.template_desc);


            View indicatorView = view.findViewById(R.id.select_indicator);

            int colorPrimary = getResources().getColor(R.color.colorPrimary);

            int colorTransparent = getResources().getColor(android.R.color.transparent);

            int colorDesc = getResources().getColor(android.R.color.darker_gray);

            int colorName = getResources().getColor(android.R.color.tab_indicator_text);



            nameView.setTextColor(selected ? colorPrimary:colorName);
            descView.setTextColor(selected ? colorPrimary:colorDesc);
            indicatorView.setBackgroundColor(selected ? colorPrimary:colorTransparent);
        }



    }

    /**
     * Selects the first adapter item whose ID equals profileID; with no match the selection is
     * unchanged. The old profile's flag is cleared here and again in onNetProfileChanged, which
     * also saves it.
     */
    public void profileChangedByFW(String profileID, boolean updateFW)
    {
        NetProfileAdapter adapter = (NetProfileAdapter) m_profileListView.getAdapter();
        List<NetProfileItem> netProfileItemList = adapter.getItems();

        for (int i = 0; i < netProfileItemList.size(); i++) {

            NetProfileItem item = netProfileItemList.get(i);


            if (false == item.getProfile().ID.equals(profileID)) {

                continue;
            }

            if (m_currentSelectedProfile != null) {
                //设置之前的目标为不选择
                m_currentSelectedProfile.getProfile().Selected = false;
                setProfileSelected(m_currentSelectedProfile.getView(), false);

            }

            onNetProfileChanged(item, updateFW);

            return;
        }
    }





    private void initLogin()
    {
        // Each call starts its own thread, and the two threads are not ordered relative to each
        // other.
        reportLogin();
        checkVersion();

    }

    private void checkVersion()
    {


        final MainActivity activity = this;

        new Thread()
        {
            public void run()
            {

                // Network lookups stay on this background thread; only the result handling is
                // posted to the UI thread.
                ServerHelper.QNET_SERVER_IP = ServerHelper.getIPArrFromHost();


                final int version = ServerHelper.getQnetMinVersion();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try
                        {

                        // A value of 0 or less means the minimum could not be fetched and shows
                        // the HTTP error dialog. With a server minimum of 12, installed code 10
                        // shows the update dialog, while 12 or more loads local proposals,
                        // refreshes the list, sets the user and starts the download.
                        if(version > 0 )
                        {
                            int currentVerCode = SystemUtil.getAppVersionInfo(QnetApplication.getContext()).versionCode;
                            if( version > currentVerCode)
                            {
                                //current version is to low to use this app, should update

                                String strMsg = activity.getResources().getString(R.string.versionUpdateTips);
                                activity.showCheckVersionDialog(strMsg);

                            }
                            else
                            {

                                if(false == ProposalManager.GetInstance().IsProposalLoaded())
                                {
                                    ProposalManager.GetInstance().LoadLocalProposal();
                                }
                                activity.refreshNetProfilesList();

                                String userid = GlobalSettings.getInstance().getUserName();
                                ProposalManager.GetInstance().SetProposalUser(userid);

                                ProposalManager.GetInstance().DownLoadMyProposals();

                            }

                        }
                        else
                        {

                            String strMsg = activity.getResources().getString(R.string.versionUpdateHttpErrorTips);
                            activity.showCheckVersionDialog(strMsg);
                        }}
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }



                    }
                });
            }
        }.start();

    }

    /**
     * Same shape as showNormalDialog: a title, a message and one button that finishes and removes
     * the task.
     */
    final void showCheckVersionDialog(String strTips){



        String title = getResources().getString(R.string.versionUpdateTitle);

        AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(this);
        normalDialog.setTitle(title);


        normalDialog.setMessage(strTips);

        final MainActivity activity = this;


        normalDialog.setPositiveButton(getResources().getString(R.string.versionUpdateConfirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finishAndRemoveTask();

                    }
                });

        normalDialog.show();
    }

    /**
     * Reports at most once per calendar day. Today's "yyyy-MM-dd" is compared with the stored last
     * date, and that date is stored only after a successful report, so a failed report is retried
     * on the next creation.
     */
    private void reportLogin()
    {


        final MainActivity activity = this;



        new Thread()
        {
            public void run()
            {
                try {

                    String userName = GlobalSettings.getInstance().getUserName();

                    Date curDate = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat sfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式

                    String dateString = sdf.format(curDate);
                    String dateTimeString = sfm.format(curDate);

                    int currentVerCode = SystemUtil.getAppVersionInfo(QnetApplication.getContext()).versionCode;

                    String lastDate = GlobalSettings.getInstance().getLastLoginDate();
                    if (lastDate.isEmpty() || false == dateString.equals(lastDate))
                    {
                        //上报服务器
                        boolean result = ServerHelper.reportUserInfo(userName, dateTimeString,  String.valueOf(currentVerCode));
                        if (result == true)
                        {
                            GlobalSettings.getInstance().setLastLoginDate(dateString);
                        }
                    }

                }
                catch (Exception e)
                {

                    e.printStackTrace();
                }


            }
        }.start();
    }

    private void initGlobalSettings()
    {
        try {
            // If package info cannot be read, the error is logged and appVersion keeps its
            // previous value.
            GlobalSettings.getInstance().appVersion = SystemUtil.getAppVersionInfo(QnetApplication.getContext()).versionName;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {//如果拦截返回键

        // Returns true for the back key without calling the superclass, so Activity's default
        // key-up handling, where back normally triggers onBackPressed, is skipped; other keys
        // return false.
        return (keyCode == KeyEvent.KEYCODE_BACK);
    }





}
