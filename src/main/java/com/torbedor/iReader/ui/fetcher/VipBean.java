package com.torbedor.iReader.ui.fetcher;

/** Whether a book can be read with a membership (vBuy 1), and whether the user and book are members' (super VIP likewise). */
public class VipBean {
    public int vBuy;
    public boolean isVipUser;
    public boolean isVipBook;
    /**
     * Holds the same fields for the super VIP tier. It is null when the answer has no svip object.
     */
    public VipBean svip;
}
