package com.tencent.qnet.ui.profile;

/**
 * A row holding one integer value, edited in a text dialog.
 */
public class NetEditTextItem extends NetEditBaseItem {
    private int value;

    public NetEditTextItem(String name, int value) {
        super(name, TYPE_EDIT);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setItemValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
