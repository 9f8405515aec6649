/*
 * Builds the static app JSON from the given Context, holding the package name, label, version name
 * and version code, and keeps packageName as its own field.
 */
package com.altavel.adsdk.info;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.calbetor.utils.LogUtil;

import org.json.JSONObject;

/**
 * The host app, sent as "app" in every ad request.
 */
public class AppInfo {

    public static String packageName;
    public static JSONObject app;

    public static void initAppInfo(Context context) {
        JSONObject jo = new JSONObject();
        try {
            packageName = context.getPackageName();
            jo.put("pkg", packageName);
            jo.put("name", String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            jo.put("ver", info.versionName);
            jo.put("vc", info.versionCode);
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
        app = jo;
    }
}
