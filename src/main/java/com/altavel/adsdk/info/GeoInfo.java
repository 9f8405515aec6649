/*
 * Builds the shared "geo" JSON object from the newest last-known fix of any enabled provider. It
 * falls back to the coordinates saved in preferences and saves any new fix back to them.
 * initGeoInfo must run before loc is read.
 */
package com.altavel.adsdk.info;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.altavel.adsdk.utils.PreferencesHelper;
import com.calbetor.utils.LogUtil;

import org.json.JSONObject;

/**
 * The device location, sent as "geo" (ltd latitude, lgd longitude): the last known location when
 * the app holds a location permission, else the one saved before ("" when none).
 */
public class GeoInfo {

    /**
     * Replaced, not changed in place, by each initGeoInfo call, and null until the first one; even
     * after a failure it gets an object, possibly empty.
     */
    public static JSONObject loc;

    public static void initGeoInfo(Context context) {
        JSONObject jo = new JSONObject();
        try {
            PreferencesHelper ph = PreferencesHelper.getInstance(context);
            String ltd = ph.getLtd();
            String lgd = ph.getLgd();
            // A null result (no permission, no fix, or an error) keeps the saved strings from
            // preferences as they are.
            Location location = lastKnown(context);
            if (location != null) {
                ltd = String.valueOf(location.getLatitude());
                lgd = String.valueOf(location.getLongitude());
                ph.saveLtd(ltd);
                ph.saveLgd(lgd);
            }
            jo.put("ltd", ltd);
            jo.put("lgd", lgd);
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
        // Set after the try, so a thrown error still leaves loc holding whatever keys were put
        // before it.
        loc = jo;
    }

    private static Location lastKnown(Context context) {
        // Either permission is enough; with neither, no provider is asked at all.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = null;
            // getProviders(true) gives only enabled providers; the newest fix by time wins, e.g.
            // gps at 1000 ms and network at 2000 ms picks network.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (location == null || l.getTime() > location.getTime())) {
                    location = l;
                }
            }
            return location;
        } catch (Throwable e) {
            LogUtil.e(e.toString());
            return null;
        }
    }
}
