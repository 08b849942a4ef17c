package com.tencent.qnet.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.qnet.R;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Like NetEditAdapter, each row caches its view in its item. Rows are never recycled, so a row view
 * is never handed to another item, however the items change.
 */
public class NetProfileAdapter extends BaseAdapter {
    private Context context;
    private List<NetProfileItem> items;

    public NetProfileAdapter(Context context, List<NetProfileItem> items) {
        this.context = context;
        this.items = items;
    }

    public List<NetProfileItem> getItems() {
        return items;
    }

    public void setItems(List<NetProfileItem> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        // ListView needs at least one view type; all rows are of the one ignored type.
        return 1;
    }

    public int getItemViewType(int position) {
        return IGNORE_ITEM_VIEW_TYPE;
    }

    public View getView(int pos, View view, ViewGroup parent) {
        NetProfileItem item = (NetProfileItem)getItem(pos);
        NetProfile profile = item.getProfile();
        final String id = profile.ID;

        // A cached view is returned without refreshing its name or description. Showing changed
        // text needs new items, for example from ConvertToProfileItemList.
        if (item.getView() != null) {
            view = item.getView();
        } else {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.layout_template_item, parent, false);
            }
            final TextView nameView = (TextView) view.findViewById(R.id.template_name);
            final TextView descView = (TextView) view.findViewById(R.id.template_desc);

            nameView.setText(profile.Name);
            if (profile.Preset) {
                descView.setText(String.format("[%s]%s", view.getContext().getResources().getString(R.string.profile_preset), profile.Desc));
            } else {
                descView.setText(profile.Desc);
            }
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.template_edit);
            // Rows are not recycled, so this is a new view and the listener captures this row's
            // ID.
            if (!layout.hasOnClickListeners()) {
                final NetProfileAdapter adapter = this;
                layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The adapter's context must be MainActivity.
                        MainActivity mainActivity = (MainActivity)adapter.context;
                        View selectedView = mainActivity.getCurrentSelectConfigView();
                        // Compares the edit button's parent with the main screen's selected view.
                        // NetEditActivity refuses deletion when this is true.
                        boolean select = selectedView == v.getParent();
                        Intent intent = new Intent(mainActivity, NetEditActivity.class);
                        intent.putExtra("ID", id);
                        intent.putExtra("Select", select);
                        mainActivity.startActivityForResult(intent, NetEditActivity.ACTIVITY_CODE);
                    }
                });
            }
            item.setView(view);
            // Runs only on the first bind of each item, because later calls take the cached-view
            // branch.
            MainActivity mainActivity = MainActivity.getMainActivity();
            mainActivity.updateProfileSelected(item);
        }

        return view;
    }

    public static List<NetProfileItem> ConvertToProfileItemList(List<NetProfile> profiles) {
        List<NetProfileItem> items = new ArrayList<>();
        for (NetProfile profile : profiles) {
            items.add(new NetProfileItem(profile));
        }
        return items;
    }
}
