/*
 * Screen for creating, editing or deleting one network profile. The profile ID and a selected flag
 * arrive as Intent extras; a found profile is loaded, and a null lookup result starts a new
 * default profile instead. Each parameter key from NetProfile.getSortedList becomes an integer row
 * in a NetEditAdapter list. Saving copies the name field and those rows back into the profile
 * before adding or editing it through ProposalManager. Save and delete both finish with RESULT_OK
 * and the profile ID, while Back asks to save only when the on-screen values differ from the
 * loaded profile.
 */
package com.tencent.qnet.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tencent.qnet.R;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.profile.ProposalManager;

import java.util.ArrayList;
import java.util.List;

//配置文件编辑Activity

public class NetEditActivity extends AppCompatActivity {
    /**
     * Request code that MainActivity passes to startActivityForResult when a profile row's edit
     * area is tapped.
     */
    public static final int ACTIVITY_CODE = 2343;


    /**
     * Holds one NetEditTextItem per parameter key, in getSortedList order. The list is shared with
     * the adapter, which changes values in place, and updateProfileFromUI reads it back.
     */
    List<NetEditBaseItem> m_listItems = new ArrayList<>();
    /**
     * The profile being edited. It is set in initNetProfileUI and later overwritten in place by
     * saveProfile.
     */
    NetProfile m_profile = null;
    boolean m_new = false;    //是否是新配置文件标志，true表示新建，false表示编辑
    /**
     * When true, the delete button only shows a message and deletes nothing.
     */
    boolean m_select = false; //是否是选中的配置文件

    @Override
    public void onBackPressed() {
        // The on-screen state is copied into a throwaway default profile, so m_profile stays
        // untouched if the user discards the changes.
        NetProfile profile = NetProfile.createDefault(this);
        updateProfileFromUI(profile);

        if (isProfileChanged(m_profile, profile)) {
            final Activity activity = this;
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.msg_save_profile))
                    .setPositiveButton(getResources().getString(R.string.dialog_btn_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Saving also finishes the activity, so the dialog needs no further handling.
                    saveProfile(activity);
                }
            }).setNegativeButton(getResources().getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
            AlertDialog dlg = dialog.create();
            dlg.show();
        } else {
            // Nothing differs, so the screen closes without a prompt and without saving.
            super.onBackPressed();
        }
    }

    /**
     * Compares only the name and the string value of each sorted parameter key; other fields such
     * as ID or the preset flag are ignored. Either profile being null counts as a change.
     */
    private boolean isProfileChanged(NetProfile a, NetProfile b) {
        if (a == null) {
            return true;
        }
        if (b == null) {
            return true;
        }
        if (!a.Name.equals(b.Name)) {
            return true;
        }
        List<String> list = NetProfile.getSortedList();
        for (int i = 0; i < list.size(); i++) {
            String key = list.get(i);
            String strA = a.getParamValue(key);
            String strB = b.getParamValue(key);
            // Values are compared as strings. Rows are written back through Integer.toString, so
            // an unedited value matches only when the stored string is already in its plain
            // decimal form.
            if (!strA.equals(strB)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initNetProfileUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The Up button goes through the same unsaved-changes check as Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initNetProfileUI() {
        Intent intent = getIntent();
        String profile_id = intent.getStringExtra("ID");
        m_select = intent.getBooleanExtra("Select", false);
        LinearLayout layoutSave = (LinearLayout) findViewById(R.id.btn_save);
        LinearLayout layoutDel = (LinearLayout) findViewById(R.id.btn_delete);
        LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.net_edit_root);
        LinearLayout layoutName = (LinearLayout) findViewById(R.id.layoutProfileName);
        ListView listView = (ListView) findViewById(R.id.listViewEdit);
        EditText editName = (EditText) findViewById(R.id.txtProfileName);
        boolean enable = true;

        Resources res = getResources();
        // A null result is taken to mean that a new profile is being created.
        m_profile = ProposalManager.GetInstance().GetProposalById(profile_id);

        if (m_profile != null) {
            boolean isPreset = m_profile.Preset;
            // Preset profiles are read-only. They get no save button, the name field and the rows
            // cannot take focus, and the rows are disabled through the adapter.
            enable = !isPreset;
            editName.setText(m_profile.Name);
            setTitle(m_profile.Name);

            if (isPreset) {
                layoutRoot.removeView(layoutSave);
            }
            // This class's setEnabledAll only changes focusability; the rows are actually disabled
            // by adapter.setEnabled below.
            setEnabledAll(layoutName, enable);
            setEnabledAll(listView, enable);
        } else {
            m_new = true;
            m_profile = NetProfile.createDefault(this);
            editName.setText(m_profile.Name);
            setTitle(res.getString(R.string.title_create_new_config));
            // A profile that does not exist yet has nothing to delete, so the delete button is
            // removed.
            layoutRoot.removeView(layoutDel);
        }

        List<String> list = NetProfile.getSortedList();
        for (int i = 0; i < list.size(); i++) {
            String key = list.get(i);
            // Every row is an integer text item, which updateProfileFromUI relies on when it casts
            // each item back.
            int value = m_profile.getParam(key).getIntValue();

            NetEditTextItem item = new NetEditTextItem(key, value);

            m_listItems.add(item);
        }
        NetEditAdapter adapter = new NetEditAdapter(this, m_listItems);
        adapter.setEnabled(enable);
        listView.setAdapter(adapter);

        layoutSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile(v.getContext());
            }
        });


        layoutDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = (Activity) v.getContext();
                if (activity != null) {
                    // The currently selected profile cannot be deleted; the dialog's OK button
                    // only closes the dialog.
                    if (m_select) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                                .setMessage(getResources().getString(R.string.msg_cannot_delete_profile))
                                .setPositiveButton(v.getResources().getString(R.string.dialog_btn_OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog dlg = dialog.create();
                        dlg.show();
                    } else {
                        // Deletion happens at once, with no confirmation, and the result carries
                        // the deleted ID.
                        ProposalManager.GetInstance().DeleteProposal(m_profile.ID);
                        Intent intent = new Intent();
                        intent.putExtra("ID", m_profile.ID);
                        activity.setResult(RESULT_OK, intent);
                        activity.finish();
                    }
                }
            }
        });
    }

    private void saveProfile(Context context) {
        Activity activity = (Activity) context;
        if (activity != null) {
            // Writes the UI values into m_profile itself, then stores it as new or edited
            // depending on m_new.
            updateProfileFromUI(m_profile);

            if (m_new) {
                ProposalManager.GetInstance().AddProposal(m_profile);
            } else {
                ProposalManager.GetInstance().EditProposal(m_profile);
            }
            Intent intent = new Intent();
            intent.putExtra("ID", m_profile.ID);
            activity.setResult(RESULT_OK, intent);
            activity.finish();
        }
    }

    /**
     * Recursively marks a view and all its descendants focusable or not. Unlike NetEditAdapter's
     * method of the same name, it does not call setEnabled.
     */
    private static void setEnabledAll(View view, boolean enabled) {
        view.setFocusable(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setEnabledAll(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Copies the name field and every row into the given profile's parameters by key, as decimal
     * strings; for example, a row value of 200 becomes "200". Both saving and the Back-button
     * comparison use it.
     */
    private void updateProfileFromUI(NetProfile profile) {
        String strName = ((EditText) findViewById(R.id.txtProfileName)).getText().toString();
        profile.Name = strName;
        for (int i = 0; i < m_listItems.size(); i++) {
            NetEditTextItem item = (NetEditTextItem)m_listItems.get(i);
            String key = item.getName();
            String value = Integer.toString(item.getValue());
            profile.getParam(key).StringValue = value;
        }
    }
}
