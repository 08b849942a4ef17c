/*
 * Runs a service that shows up to two overlay windows, a draggable control bar and a draggable
 * info panel, each created in onCreate only when GlobalSettings enables it. The control bar
 * toggles LocalVpnService.IsActive, switches between this app and the proxied app on a double tap,
 * and expands a profile list. Picking a profile in that list updates ProposalManager and the info
 * panel. A background thread polls LocalVpnService and posts ping text to the info panel on the
 * main activity's UI thread. Both windows share m_window_manager, and onDestroy stops the thread
 * and removes whichever windows were added.
 */
package com.tencent.qnet.ui.float_window;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qnet.R;
import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.AppProxyManager;
import com.tencent.qnet.ui.MainActivity;

import java.util.List;

public class FWService extends Service implements Runnable {
    /**
     * Set by the constructor and cleared in onDestroy, so getInstance returns the most recently
     * constructed service until it is destroyed.
     */
    private static FWService Instance = null;
    public static FWService getInstance() {
        return Instance;
    }
    private Thread m_thread;
    /**
     * Written by the helper window's layout listener and stored as FW_MODE each time the control
     * bar is dragged.
     */
    private boolean m_status_bar_visible = false;
    private boolean m_is_started = false;
    private boolean m_is_expanded = false;
    private WindowManager.LayoutParams m_fw_params;

    WindowManager m_window_manager;
    LinearLayout m_float_window;
    LinearLayout m_root;
    ImageView m_img_icon;
    ImageView m_img_start;
    ImageView m_img_expand;
    LinearLayout m_expand;
    View m_helperWnd;
    /**
     * True when the last double tap brought this app forward; it starts false, so the first double
     * tap opens this app.
     */
    boolean m_qnet_activity =  false;

    /**
     * Volatile so the ping thread sees the false written by onDestroy without a lock, and then
     * leaves its loop.
     */
    volatile boolean m_ping_running = false;
    /**
     * Polls about every 2.5 s and refreshes the ping label on the UI thread. It runs from onCreate
     * until onDestroy clears m_ping_running.
     */
    private Thread m_update_ping_thread = new Thread() {
        @Override
        public void run() {
            // Zero makes the first pass with an info panel refresh at once.
            long lastRefreshTime = 0;
            while (m_ping_running)
            {
                try {
                    if (m_float_window_info == null) {
                        // No info panel to refresh: wait as between refreshes.
                        Thread.sleep(100);
                        continue;
                    }
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastRefreshTime > 2500) {
                        lastRefreshTime = currentTime;
                        MainActivity.getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing is shown while the VPN service is not running, and the
                                // label keeps its last text.
                                if (LocalVpnService.Instance == null)
                                    return;

                                TextView txt_ping = (TextView)m_float_window_info.findViewById(R.id.txt_ping);
                                int delay = LocalVpnService.Instance.getRealPing();
                                int old_delay = LocalVpnService.Instance.getPing();

                                // A zero or negative reading from either call is skipped, which
                                // leaves the label unchanged.
                                if (old_delay <= 0 || delay <= 0)
                                    return;

                                // The adjusted ping is floored at the sum of the two NetworkConfig
                                // delays. Example: getPing 53, getRealPing 120 and delays 40 and
                                // 40 give old_delay (53-3)*2 = 100, real 80 raised to 100, value
                                // 100+120-100 = 120, shown orange. With delays 100 and 100, real
                                // is 200 and value is 220, shown red.
                                old_delay -= 3;
                                old_delay *= 2;
                                int real = NetworkConfig.Instance().getDelay(false) + NetworkConfig.Instance().getDelay(true);
                                if (real < old_delay) real = old_delay;
                                int value = real + delay - old_delay;
                                txt_ping.setText(String.format("%dms", value));
                                // Green below 100 ms, orange from 100 to 199 ms, red from 200 ms
                                // up.
                                if (value < 100)
                                    txt_ping.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                                else if (value < 200)
                                    txt_ping.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
                                else
                                    txt_ping.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                            }
                        });
                    } else {
                        Thread.sleep(100);
                    }
                }
                catch (Exception es) {
                    // Any failure, including an interrupted sleep, is printed and the loop goes on
                    // while m_ping_running holds.
                    es.printStackTrace();
                }
            }
        }
    };

    public FWService() {
        // Android builds the service through this constructor, so Instance is already set when
        // onCreate runs.
        Instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The info panel is created first so that init_events, which runs while the control bar is
        // created, can already set the panel's active label through updateInfoActiveStatus.
        if (GlobalSettings.getInstance().showFWInfo())
            create_qnet_fw_info();

        if (GlobalSettings.getInstance().showFWCtrl())
            create_qnet_fw();

        m_ping_running = true;
        m_update_ping_thread.start();

        // Fills the info panel with the selected profile. m_expand is still null here, so no list
        // is built.
        onProfileChanged();
    }


    WindowManager.LayoutParams m_fw_params_info;
    LinearLayout m_float_window_info;
    LinearLayout m_info_root;

    /**
     * Adds the control bar at the position last saved by a drag, read from FW_PRES and 0,0 on
     * first run. It is anchored top-left, so x and y grow right and down. The window is not
     * focusable, so key input keeps going to the app beneath. addView throws if the window type is
     * refused, and create_qnet_fw catches that to retry with another type.
     */
    private void create_fw(boolean expand, int type) {
        m_fw_params = new WindowManager.LayoutParams();
        m_window_manager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);
        m_fw_params.type = type;
        m_fw_params.format = PixelFormat.RGBA_8888;
        m_fw_params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        SharedPreferences pre = this.getSharedPreferences("FW_PRES", MODE_PRIVATE);
        m_fw_params.gravity = Gravity.LEFT | Gravity.TOP;
        m_fw_params.x = pre.getInt("FW_X", 0);
        m_fw_params.y = pre.getInt("FW_Y", 0);
        m_fw_params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        m_fw_params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        LayoutInflater inflater = LayoutInflater.from(getApplication());

        m_float_window = (LinearLayout)inflater.inflate(R.layout.layout_float_window, null);
        m_window_manager.addView(m_float_window, m_fw_params);
        m_float_window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        m_root = (LinearLayout)m_float_window.findViewById(R.id.fw_root);
    }



    /**
     * Adds the info panel at the top-right corner with no saved position, so drags are not kept
     * across restarts. It fetches the window manager only if none is set yet.
     */
    private void create_fw_info(int fw_type) {
        m_fw_params_info = new WindowManager.LayoutParams();
        if (m_window_manager == null)
            m_window_manager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);
        m_fw_params_info.type = fw_type;
        m_fw_params_info.format = PixelFormat.RGBA_8888;
        m_fw_params_info.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        SharedPreferences pre = this.getSharedPreferences("FW_PRES", MODE_PRIVATE);
        m_fw_params_info.gravity = Gravity.TOP | Gravity.RIGHT;
        m_fw_params_info.x = 0;
        m_fw_params_info.y = 0;

        float scale = this.getResources().getDisplayMetrics().density;
        // 150 dp is converted to pixels and rounded to the nearest value: at density 2.0 this is
        // (int)300.5 = 300 px, and at 1.5 it is (int)225.5 = 225 px.
        m_fw_params_info.width =  (int) (150 * scale + 0.5f);
        m_fw_params_info.height = WindowManager.LayoutParams.WRAP_CONTENT;


        LayoutInflater inflater = LayoutInflater.from(getApplication());

        m_float_window_info = (LinearLayout)inflater.inflate(R.layout.layout_float_window_info, null);
        m_window_manager.addView(m_float_window_info, m_fw_params_info);
        m_float_window_info.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        m_info_root = (LinearLayout)m_float_window_info.findViewById(R.id.fw_info_root);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void create_qnet_fw() {
        try {
            // TYPE_APPLICATION_OVERLAY is tried first; if addView throws, TYPE_SYSTEM_ALERT is
            // tried instead.
            create_fw(m_is_expanded, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } catch (Exception e) {
            try {
                create_fw(m_is_expanded, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } catch (Exception e2) {
                e2.printStackTrace();
                // Never shown, so there is nothing for onDestroy to remove.
                m_float_window = null;
                return;
            }
        }

        try {
            // A failure while wiring the listeners is only printed, and the bar stays on screen
            // without its handlers.
            init_events();
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void create_qnet_fw_info() {
        try {
            create_fw_info(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } catch (Exception e) {
            try {
                create_fw_info(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } catch (Exception e2) {
                e2.printStackTrace();
                // The field may already hold the inflated view when addView failed. Clearing it
                // makes the ping thread, updateFWInfo, updateInfoActiveStatus and onDestroy treat
                // the panel as absent.
                m_float_window_info = null;
                return;
            }
        }

        try {
            init_events_info();
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores the control bar position and the status bar flag in FW_PRES, and create_fw reads FW_X
     * and FW_Y back on the next start. commit writes synchronously and runs on every touch event
     * of a drag.
     */
    private void save_fw_pos(int x, int y, boolean set_fw) {
        try {
            SharedPreferences pre = FWService.this.getSharedPreferences("FW_PRES", MODE_PRIVATE);
            SharedPreferences.Editor ed = pre.edit();
            ed.putInt("FW_X", x);
            ed.putInt("FW_Y", y);
            ed.putBoolean("FW_MODE", set_fw);
            ed.commit();
        } catch (Exception es) {
            es.printStackTrace();
        }
    }

    private void init_events() {
        m_img_icon = (ImageView)m_float_window.findViewById(R.id.img_icon);

        m_img_icon.setOnClickListener(new View.OnClickListener() {
            // Two-slot record of tap times: each click shifts slot 1 into slot 0 and stores the
            // current uptime in slot 1, so slot 0 holds the previous tap.
            long[] hints = new long[2];
            @Override
            public void onClick(View v) {
                System.arraycopy(hints, 1, hints, 0, hints.length - 1);
                hints[hints.length - 1] = SystemClock.uptimeMillis();

                // double tap switches between this app and the proxied app
                if(SystemClock.uptimeMillis() - hints[0] < 500) {
                    // Taps at uptime 1000 and 1300 leave hints at [1000, 1300], and 300 < 500
                    // triggers a switch. The slots are not cleared, so a third tap at 1600
                    // switches again.
                    m_qnet_activity = !m_qnet_activity;
                    String appLabel = "QNET";
                    // Defaults to this app. When switching away with a proxy app set, that app's
                    // package and label replace the defaults.
                    String targetPkg = getPackageName();

                    Drawable icon = getDrawable(R.drawable.image_qnet);
                    if (!m_qnet_activity) {
                        if (AppProxyManager.Instance.getProxyApp() != null) {
                            targetPkg = AppProxyManager.Instance.getProxyApp().getPkgName();
                            appLabel = AppProxyManager.Instance.getProxyApp().getAppLabel();
                        }
                    }

                    String text = String.format("%s %s", getResources().getString(R.string.fw_process_switch), appLabel);
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();

                    // No activity starts when the package has no launch intent, but by then the
                    // toast is shown and m_qnet_activity is already flipped.
                    Intent intent = getPackageManager().getLaunchIntentForPackage(targetPkg);
                    if (intent != null)
                        startActivity(intent);

                }
            }
        });

        m_img_icon.setOnTouchListener(new View.OnTouchListener() {
            private long m_last_click_time = 0;
            private int m_x = 0;
            private int m_y = 0;
            private int m_pos_x = 0;
            private int m_pos_y = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An event more than 500 ms after the previous one starts a new drag, taking the
                // raw pointer and the window position as anchors. Each event then moves the window
                // by the pointer's offset from the anchor. Example: anchor pointer (300, 500),
                // window (10, 20) and pointer now at (350, 480) give window (60, 0).
                long time = System.currentTimeMillis();
                if (time - m_last_click_time > 500) {
                    m_x = (int) event.getRawX();
                    m_y = (int) event.getRawY();
                    m_pos_x = m_fw_params.x;
                    m_pos_y = m_fw_params.y;
                }
                m_last_click_time = time;

                int newX = m_pos_x + (int) event.getRawX() - m_x;
                int newY = m_pos_y + (int) event.getRawY() - m_y;
                m_fw_params.x = newX;
                m_fw_params.y = newY;

                m_window_manager.updateViewLayout(m_float_window, m_fw_params);
                save_fw_pos(m_fw_params.x, m_fw_params.y, m_status_bar_visible);
                // Returning false leaves the event unconsumed, so the click listener above still
                // sees taps.
                return false;
            }
        });

        m_img_start = (ImageView)m_float_window.findViewById(R.id.img_start);
        // The VPN is marked active whenever the control bar is wired, so the play/pause icon and
        // the info label start in the active state.
        LocalVpnService.IsActive = true;
        m_is_started = LocalVpnService.IsActive;
        updateInfoActiveStatus(m_is_started);
        m_img_start.setImageDrawable(getDrawable(m_is_started?R.drawable.ic_pause:R.drawable.ic_play_arrow));


        m_img_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local flag and LocalVpnService.IsActive are flipped together, which keeps
                // the icon, the info label and the service in step.
                m_is_started = !m_is_started;

                updateInfoActiveStatus(m_is_started);
                m_img_start.setImageDrawable(getDrawable(m_is_started?R.drawable.ic_pause:R.drawable.ic_play_arrow));
                LocalVpnService.IsActive = m_is_started;

                String text = getResources().getString(m_is_started ? R.string.fw_config_active : R.string.fw_config_inactive);
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });

        m_img_expand = (ImageView)m_float_window.findViewById(R.id.img_expand);
        m_img_expand.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Expanding inflates a fresh list view each time. Collapsing removes it and clears
                // m_expand, which onProfileChanged checks before touching the list.
                m_is_expanded = !m_is_expanded;
                int img_expand_id = m_is_expanded?R.drawable.ic_expand_less:R.drawable.ic_expand_more;
                m_img_expand.setImageDrawable(getDrawable(img_expand_id));

                if (m_is_expanded) {
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.gravity = Gravity.LEFT | Gravity.TOP;
                    params.x = 0;
                    params.y = 0;
                    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;

                    LayoutInflater inflater = LayoutInflater.from(getApplication());

                    m_expand = (LinearLayout) inflater.inflate(R.layout.layout_float_window_expand, null);
                    // Called before the view is attached, so the new list already holds the
                    // profiles and the selection when it appears.
                    onProfileChanged();
                    m_root.addView(m_expand, params);
                } else {
                    if (m_expand != null) {
                        m_root.removeView(m_expand);
                        m_expand = null;
                    }
                }
            }
        });
    }


    private void init_events_info() {
        m_info_root.setOnTouchListener(new View.OnTouchListener() {
            private long m_last_click_time = 0;
            private int m_x = 0;
            private int m_y = 0;
            private int m_pos_x = 0;
            private int m_pos_y = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Uses the same 500 ms anchoring as the control bar, but the position is not
                // saved. Example: anchor pointer x 500, window x 0 and pointer at 450 give x = 0 -
                // 450 + 500 = 50, which moves the panel 50 px left.
                long time = System.currentTimeMillis();
                if (time - m_last_click_time > 500) {
                    m_x = (int) event.getRawX();
                    m_y = (int) event.getRawY();
                    m_pos_x = m_fw_params_info.x;
                    m_pos_y = m_fw_params_info.y;
                }
                m_last_click_time = time;

                // window is right-aligned, so x grows to the left
                int newX = m_pos_x - (int) event.getRawX() + m_x;
                int newY = m_pos_y + (int) event.getRawY() - m_y;
                m_fw_params_info.x = newX;
                m_fw_params_info.y = newY;

                m_window_manager.updateViewLayout(m_float_window_info, m_fw_params_info);

                return false;
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind receive no interface; the service does its work only through its
        // lifecycle callbacks.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Adds an invisible overlay 1 px wide and full height at the right edge, and compares its
     * laid-out height with the display height on every layout pass. A difference sets
     * m_status_bar_visible, which drags then store as FW_MODE.
     */
    private void createHelperWnd() {
        try {
            final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.width = 1;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.format = PixelFormat.TRANSPARENT;//透明设置

            m_helperWnd = new View(this);
            wm.addView(m_helperWnd, params);

            m_helperWnd.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            DisplayMetrics dm = new DisplayMetrics();
                            //获取当前窗口尺寸
                            wm.getDefaultDisplay().getMetrics(dm);
                            int h = dm.heightPixels;
                            m_status_bar_visible = h != m_helperWnd.getHeight();
                        }
                    });
        } catch (Exception es) {
            es.printStackTrace();
        }

    }

    @Override
    public void run() {
        synchronized (this) {
        }
    }

    @Override
    public void onDestroy() {
        // Instance is cleared before teardown, so getInstance no longer returns a service that is
        // being destroyed.
        Instance = null;
        m_ping_running = false;
        // Each window is removed only if it was added; the create methods null the field when both
        // window types fail.
        if (m_float_window != null) {
            m_window_manager.removeView(m_float_window);
        }

        if (m_float_window_info != null) {
            m_window_manager.removeView(m_float_window_info);
        }
        super.onDestroy();
    }


    /**
     * Rebuilds the adapter of the expanded list from ProposalManager, with the selected index
     * highlighted, but only while the panel is expanded. It always refreshes the info panel
     * afterwards. Any exception, such as an index outside GetProposal's list, is printed and
     * logged under the global tag.
     */
    public void onProfileChanged() {
        try {
            List<String> profileNames = ProposalManager.GetInstance().getProfileList();
            int select_id = ProposalManager.GetInstance().GetSelectedProfileIndex();

            if (m_expand != null) {
                final ListView profileListView = m_expand.findViewById(R.id.lv_profileName);
                final QnetListViewAdapter profileAdapter = new QnetListViewAdapter(getApplication(), profileNames);
                profileAdapter.setSelectPosition(select_id);
                profileListView.setAdapter(profileAdapter);

                final FWService service = this;

                profileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Selecting a row updates ProposalManager, moves the highlight and
                        // rewrites the info panel without rebuilding the adapter.
                        ProposalManager.GetInstance().OnSelectedProfileChanged(position, false);
                        profileAdapter.setSelectPosition(position);
                        service.updateFWInfo(position);
                    }
                });
            }

            updateFWInfo(select_id);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(GlobalSettings.LOG_TAG, "onProfileChanged : " + e.getMessage());
        }
    }

    private void updateFWInfo(int select_id) {
        if (m_float_window_info == null)
            return;

        // List.get throws for an index outside GetProposal's list.
        NetProfile profile = ProposalManager.GetInstance().GetProposal().get(select_id);
        TextView txt_profile = (TextView)m_float_window_info.findViewById(R.id.txt_profile);
        txt_profile.setText(String.format("%s", profile.Name));
        TextView txt_info = (TextView)m_float_window_info.findViewById(R.id.txt_info);
        txt_info.setText(getProfileOutInfo(profile));
    }

    private void updateInfoActiveStatus(boolean is_active) {
        if (m_float_window_info == null)
            return;

        // Green text for active and red for inactive; nothing is done without the info panel.
        TextView txt_active = (TextView)m_float_window_info.findViewById(R.id.txt_active);
        if (is_active) {
            txt_active.setText(getResources().getString(R.string.fw_info_profile_active));
            txt_active.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        }
        else {
            txt_active.setText(getResources().getString(R.string.fw_info_profile_inactive));
            txt_active.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }
    }

    /**
     * Builds one line per configured setting, each ending in a newline. It then strips the final
     * newline or, when nothing was added, returns the no-config text instead.
     */
    private String getProfileOutInfo(
            NetProfile profile) {
        StringBuilder sb = new StringBuilder();

        if (GlobalSettings.getInstance().dumpPcap()) {
            sb.append(String.format("%s %s\n", getString(R.string.fw_dump_ping), getString(R.string.fw_dump_ping_on)));
        }

        int out_delay = profile.getParamIntValue("OutDelay");
        int in_delay = profile.getParamIntValue("InDelay");
        // Each pair is shown only when either value is positive, outbound first. Example: OutDelay
        // 100 and InDelay 0 append the delay label followed by ": 100 / 0 ms".
        if (out_delay > 0 || in_delay > 0) {
            sb.append(String.format("%s: %d / %d ms\n",
                    getResources().getString(R.string.fw_info_delay),
                    out_delay, in_delay));
        }

        int out_bias = profile.getParamIntValue("OutDelayBias");
        int in_bias = profile.getParamIntValue("InDelayBias");
        if (out_bias > 0 || in_bias > 0) {
            sb.append(String.format("%s: %d / %d ms\n",
                    getResources().getString(R.string.fw_info_bias),
                    out_bias, in_bias));
        }

        int out_rate = profile.getParamIntValue("OutRate");
        int in_rate = profile.getParamIntValue("InRate");
        if (out_rate > 0 || in_rate > 0 ) {
            sb.append(String.format("%s: %d / %d %%\n",
                    getResources().getString(R.string.fw_info_rate),
                    out_rate, in_rate));
        }

        int out_bandwidth = profile.getParamIntValue("OutBandwidth");
        int in_bandwidth = profile.getParamIntValue("InBandwidth");
        if (out_bandwidth > 0 || in_bandwidth > 0) {
            sb.append(String.format("%s: %d / %d kbps\n",
                    getResources().getString(R.string.fw_info_bandwidth),
                    out_bandwidth, in_bandwidth));
        }

        int out_pass = profile.getParamIntValue("OutPass");
        int out_loss = profile.getParamIntValue("OutLoss");
        if (out_pass > 0 || out_loss > 0) {
            sb.append(String.format("%s: %d / %d ms\n",
                    getResources().getString(R.string.fw_info_out_pass_loss),
                    out_pass, out_loss));
        }

        int in_pass = profile.getParamIntValue("InPass");
        int in_loss = profile.getParamIntValue("InLoss");
        if (in_pass > 0 || in_loss > 0) {
            sb.append(String.format("%s: %d / %d ms\n",
                    getResources().getString(R.string.fw_info_in_pass_loss),
                    in_pass, in_loss));
        }

        int protocol = profile.getParamIntValue("Protocol");

        // A protocol value of 3 adds no line. Otherwise a set TCP bit is reported before UDP is
        // checked, and a value with neither bit adds no line.
        if (protocol != 3) {
            if (((protocol & NetworkConfig.TCP) > 0)) {
                sb.append(String.format("%s: %s\n",
                        getResources().getString(R.string.fw_info_protocol),
                        "TCP"));
            } else if (((protocol & NetworkConfig.UDP) > 0)) {
                sb.append(String.format("%s: %s\n",
                        getResources().getString(R.string.fw_info_protocol),
                        "UDP"));
            }
        }

        // Every appended line ends in a newline, so the else branch runs only when nothing was
        // appended.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
            sb.deleteCharAt(sb.length() - 1);
        } else {
            sb.append(getResources().getString(R.string.fw_info_no_config));
        }

        return sb.toString();
    }
}
