/*
 * Lists the app of each launchable activity, sorted by label. A tap saves the picked app as the
 * target app, returns its package name to the caller, and closes the screen.
 */
package com.tencent.qnet.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The app picker: lists the launchable apps; the one picked becomes the target app and is
 * returned in the "ProxyProgram" extra.
 */
public class AppManager extends ListActivity {
    /**
     * Kept in the same order as the adapter's labels, so a clicked list position indexes this list
     * directly.
     */
    private final List<AppInfo> mApps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Adds one entry per launcher activity, so an app with several launcher activities appears
        // more than once.
        for (ResolveInfo ri : pm.queryIntentActivities(launcher, 0)) {
            mApps.add(new AppInfo(ri.activityInfo.packageName, ri.loadLabel(pm).toString(), ri.loadIcon(pm)));
        }
        // Sorted before the labels are built; sorting afterwards would break the match between
        // list positions and apps.
        Collections.sort(mApps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                return a.getAppLabel().compareToIgnoreCase(b.getAppLabel());
            }
        });

        List<String> labels = new ArrayList<>();
        for (AppInfo app : mApps) {
            labels.add(app.getAppLabel());
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AppInfo app = mApps.get(position);
        // AppProxyManager.Instance must already have been constructed; setProxyApp also saves the
        // choice to preferences.
        AppProxyManager.Instance.setProxyApp(app);

        Intent data = new Intent();
        data.putExtra("ProxyProgram", app.getPkgName());
        setResult(RESULT_OK, data);
        finish();
    }
}
