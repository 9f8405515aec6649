/*
 * Holds one download record row as Utils.insertDownloadRecord builds it and Utils.sendRequest
 * reads it. Every text field starts as "" and its setter turns null into "", so no text getter
 * returns null. The two int fields have no guard and stay 0 until set.
 */
package com.altavel.adsdk.utils;

/**
 * One row of the download record store (see DatabaseUtils). The three track texts each hold a
 * JSON array of tracking URLs; their getters never return null.
 */
public class Record {

    private String url = "";
    private String filePath = "";
    private String pkgName = "";
    private String appname = "";
    private String appicon = "";
    /**
     * No default other than the int zero, so a record built without setSin or setDayofyear reports
     * 0 for them.
     */
    private int sin;
    private int dayofyear;
    /**
     * Utils.sendRequest compares this text and the two after it with strings saved earlier, so
     * they must keep the exact text that Utils.toJson produced.
     */
    private String downsucc = "";
    private String installsucc = "";
    private String appactive = "";

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // Mapping null to "" here keeps getUrl non-null, as the pattern shared by all the text
        // setters requires.
        this.url = url == null ? "" : url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath == null ? "" : filePath;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName == null ? "" : pkgName;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname == null ? "" : appname;
    }

    public String getAppicon() {
        return appicon;
    }

    public void setAppicon(String appicon) {
        this.appicon = appicon == null ? "" : appicon;
    }

    public int getSin() {
        return sin;
    }

    public void setSin(int sin) {
        this.sin = sin;
    }

    public int getDayofyear() {
        return dayofyear;
    }

    public void setDayofyear(int dayofyear) {
        this.dayofyear = dayofyear;
    }

    public String getDownsucc() {
        return downsucc;
    }

    public void setDownsucc(String downsucc) {
        this.downsucc = downsucc == null ? "" : downsucc;
    }

    public String getInstallsucc() {
        return installsucc;
    }

    public void setInstallsucc(String installsucc) {
        this.installsucc = installsucc == null ? "" : installsucc;
    }

    public String getAppactive() {
        return appactive;
    }

    public void setAppactive(String appactive) {
        this.appactive = appactive == null ? "" : appactive;
    }
}
