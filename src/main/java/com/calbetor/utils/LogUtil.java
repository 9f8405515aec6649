package com.calbetor.utils;

import android.util.Log;

/**
 * SDK log. Silent unless DEBUG, which the server switches with ctrl "islog".
 */
public class LogUtil {

    private static final String TAG = "adsdk";

    public static boolean DEBUG = false;

    public static void d(String msg) {
        if (DEBUG) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        if (DEBUG) {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    public static void e(String msg, Throwable t) {
        if (DEBUG) {
            Log.e(TAG, String.valueOf(msg), t);
        }
    }
}
