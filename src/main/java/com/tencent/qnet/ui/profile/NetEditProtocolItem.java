package com.tencent.qnet.ui.profile;

/**
 * A row holding a protocol name, chosen from radio buttons.
 */
public class NetEditProtocolItem extends NetEditBaseItem {
    private String value;

    public NetEditProtocolItem(String name, String value) {
        super(name, TYPE_PROTOCOL);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setItemValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
