/*
 * Reports whether runtime permissions are granted, either for one permission or for every entry of
 * an array.
 */
package com.altavel.adsdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

    /**
     * Checks the permission at any API level. ContextCompat also reports install-time grants on
     * releases before runtime permissions.
     */
    public static boolean checkPermission(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context,
                permission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Below Android M permissions are granted at install, so the loop is skipped and true is
     * returned. On M and later the first denied entry returns false, and an empty array returns
     * true.
     */
    public static boolean checkPermissions(Context context, String[] permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < permission.length; i++) {
                if (ContextCompat.checkSelfPermission(context, permission[i])
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
