package com.altavel.adsdk.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.altavel.adsdk.utils.PreferencesHelper;
import com.calbetor.utils.LogUtil;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * The device, sent as "device" in every ad request and in the host query. Rebuilt on every
 * request so the network values are current.
 */
public class DeviceInfo {

    public static JSONObject device;
    public static String USER_AGENT = "";
    public static int screenWidth;

    public static void initDeviceInfo(Context context) {
        JSONObject jo = new JSONObject();
        try {
            String ua = System.getProperty("http.agent");
            USER_AGENT = ua == null ? "" : ua;
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;

            PreferencesHelper ph = PreferencesHelper.getInstance(context);
            // A random id made once per install and kept.
            String did = ph.getDid();
            if (did == null || did.length() == 0) {
                ph.saveDid(UUID.randomUUID().toString());
                did = ph.getDid();
            }
            jo.put("did", did);
            // Apps cannot read the IMEI; "ime" carries the ids saved with saveIMEI, if any
            // (saving "" adds nothing and returns the stored ones).
            jo.put("ime", TextUtils.join("_", ph.saveIMEI("")));
            if (ph.getOpenmdid() == 1) {
                jo.put("oaid", ph.getOAID());
                jo.put("vaid", ph.getVAID());
                jo.put("aaid", ph.getAAID());
            }
            jo.put("mdl", Build.MODEL);
            jo.put("brd", Build.BRAND);
            jo.put("ov", Build.VERSION.RELEASE);
            jo.put("api", Build.VERSION.SDK_INT);
            jo.put("sw", dm.widthPixels);
            jo.put("sh", dm.heightPixels);
            jo.put("den", dm.density);
            jo.put("lang", Locale.getDefault().getLanguage());
            jo.put("net", getNetWorkState(context));
            jo.put("opt", getOperator(context));
            jo.put("ua", USER_AGENT);
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
        device = jo;
    }

    /**
     * "wifi", "mobile", "other" or "none".
     */
    public static String getNetWorkState(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "mobile";
            }
            return "other";
        } catch (Throwable e) {
            LogUtil.e(e.toString());
            return "none";
        }
    }

    /**
     * The network operator as MCC+MNC, "" when unknown.
     */
    public static String getOperator(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String op = tm.getNetworkOperator();
            return op == null ? "" : op;
        } catch (Throwable e) {
            LogUtil.e(e.toString());
            return "";
        }
    }

    /**
     * Today's day of the year, stamped on download records.
     */
    public static int getToday() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }
}
