package com.altavel.adsdk.entity;

/**
 * The host query reply: hvapi is the video API host, hxapi the ad API host.
 */
public class HQEntity {

    private int ret = -1;
    private String hvapi = "";
    private String hxapi = "";

    public void setRet(int ret) {
        this.ret = ret;
    }

    public String getHvapi() {
        return hvapi;
    }

    public void setHvapi(String hvapi) {
        this.hvapi = hvapi;
    }

    public String getHxapi() {
        return hxapi;
    }

    public void setHxapi(String hxapi) {
        this.hxapi = hxapi;
    }
}
