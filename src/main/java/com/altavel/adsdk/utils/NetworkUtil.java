package com.altavel.adsdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the active network connection.
 */
public class NetworkUtil {

    private static NetworkUtil instance;

    private final Context context;

    private NetworkUtil(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context; a new one (another application) gets a new instance.
     */
    public static synchronized NetworkUtil getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new NetworkUtil(app);
        }
        return instance;
    }

    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }

    /**
     * True when the active network is connected.
     */
    public boolean isConnected() {
        try {
            NetworkInfo info = getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the active connection is a mobile (cellular) one.
     */
    public boolean isMobileConnected() {
        try {
            NetworkInfo info = getActiveNetworkInfo();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
        } catch (Exception e) {
            return false;
        }
    }
}
