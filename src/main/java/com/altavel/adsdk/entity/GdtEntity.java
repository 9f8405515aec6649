package com.altavel.adsdk.entity;

import com.altavel.adsdk.Constants;

/**
 * The GDT click resolve reply: ret "0" on success, the click id for __CLICK_ID__ and the real
 * download link.
 */
public class GdtEntity {

    private String ret = "";
    private String clickid = "";
    private String dstlink = "";

    public String getRet() {
        return ret;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }

    public String getClickid() {
        return clickid;
    }

    public void setClickid(String clickid) {
        this.clickid = clickid;
    }

    public void setDstlink(String dstlink) {
        this.dstlink = dstlink;
    }

    /**
     * The download link. With noxy set (ctrl "no xy") the click-coordinate macros are filled with
     * -999, the "unknown" value; with 0 they are left for the caller to fill.
     */
    public String getDstlink(int noxy) {
        if (noxy == 0 || dstlink == null) {
            return dstlink;
        }
        return dstlink.replace(Constants.IT_CLK_PNT_DOWN_X, "-999").replace(Constants.IT_CLK_PNT_DOWN_Y, "-999")
                .replace(Constants.IT_CLK_PNT_UP_X, "-999").replace(Constants.IT_CLK_PNT_UP_Y, "-999");
    }
}
