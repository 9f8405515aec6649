/*
 * Plain holder for one native ad. The constructor sets the main image, title, ad logo and text.
 * Setters add the optional second and third images, icon, landing page, act and index afterwards;
 * strings not set stay null and ints stay 0.
 */
package com.altavel.adsdk.info;

/**
 * A native ad handed to the app in AdNativeListener.onAdRecieved. index is the position the app
 * passes back to AdNative.onDisplay and setOnClickListener.
 */
public class NativeAdInfo {

    private String img;
    private String img2;
    private String img3;
    private String title;
    private String txt;
    private String icon;
    private String adlogo;
    private String lpg;
    /**
     * 0 until setAct is called.
     */
    private int act;
    /**
     * 0 until setIndex is called, so it must be set before the ad is given to the app for the
     * position to mean anything.
     */
    private int index;

    public NativeAdInfo(String img, String title, String adlogo, String txt) {
        this.img = img;
        this.title = title;
        this.adlogo = adlogo;
        this.txt = txt;
    }

    /**
     * Returns img, which only the constructor sets; there is no setter for it.
     */
    public String getImage_url() {
        return img;
    }

    public String getImage_url2() {
        return img2;
    }

    public void setImage_url2(String img2) {
        this.img2 = img2;
    }

    public String getImage_url3() {
        return img3;
    }

    public void setImage_url3(String img3) {
        this.img3 = img3;
    }

    public String getTitle() {
        return title;
    }

    public String getTxt() {
        return txt;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getAdlogo() {
        return adlogo;
    }

    public String getLpg() {
        return lpg;
    }

    public void setLpg(String lpg) {
        this.lpg = lpg;
    }

    public int getAct() {
        return act;
    }

    public void setAct(int act) {
        this.act = act;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
