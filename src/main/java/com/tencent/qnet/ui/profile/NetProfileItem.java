package com.tencent.qnet.ui.profile;

import android.view.View;

import com.tencent.qnet.net.NetProfile;

/**
 * One row of the main screen's profile list: the profile and, once bound, the row's view.
 */
public class NetProfileItem {
    private NetProfile profile;
    private View view;

    public NetProfileItem(NetProfile profile) {
        this.profile = profile;
    }

    public NetProfile getProfile() {
        return profile;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
