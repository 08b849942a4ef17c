package com.tencent.qnet.ui.profile;

/**
 * A row holding a pass / drop pair (a cycle of packets passed, then packets dropped).
 */
public class NetEditConDropItem extends NetEditBaseItem {
    private int pass;
    private int drop;

    public NetEditConDropItem(String name, int pass, int drop) {
        super(name, TYPE_CON_DROP);
        this.pass = pass;
        this.drop = drop;
    }

    public int getPass() {
        return pass;
    }

    public int getDrop() {
        return drop;
    }

    public void setItemValue(int pass, int drop) {
        this.pass = pass;
        this.drop = drop;
    }

    @Override
    public String toString() {
        return String.format("%d / %d", pass, drop);
    }
}
