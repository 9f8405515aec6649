/*
 * Plain holder for one app ad's name, download link, package name, icon link and an extra field,
 * with a toString that prints every field by name.
 */
package com.calbetor.feed;

public class AppInfoData {
    public String appName;
    public String downloadUrl;
    public String pkgName;
    public String iconUrl;
    public String ext;

    @Override
    public String toString() {
        return "AppInfoData{" +
                "appName='" + appName + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", ext='" + ext + '\'' +
                '}';
    }
}
