package com.tencent.qnet.ui.profile;

import android.view.View;

/**
 * One row of the profile editor: a named value of one kind, and, once built, the row's view.
 */
public abstract class NetEditBaseItem {
    protected static final int TYPE_EDIT = 0;
    protected static final int TYPE_PROTOCOL = 1;
    protected static final int TYPE_CON_DROP = 2;

    private final String name;
    private final int type;
    private View view;

    protected NetEditBaseItem(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public boolean isTypeEdit() {
        return type == TYPE_EDIT;
    }

    public boolean isTypeProtocol() {
        return type == TYPE_PROTOCOL;
    }

    public boolean isTypeConDrop() {
        return type == TYPE_CON_DROP;
    }
}
