package com.altavel.adsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.altavel.adsdk.basic.RuleManage;
import com.calbetor.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Installed packages, the host app's manifest entries and handing an APK to the installer.
 */
public class AppUtils {

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * True when one of the packages (comma-separated) is installed.
     */
    public static boolean hasPkg(Context context, String pkgNames) {
        if (Utils.stringIsEmpty(pkgNames)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        for (String pkg : pkgNames.split(",")) {
            pkg = pkg.trim();
            if (pkg.isEmpty()) {
                continue;
            }
            try {
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * The authority of the SDK FileProvider (one ending in RuleManage.FP_UN or FP_JN) declared by
     * the package, or "" when there is none.
     */
    public static String getProviderAuthority(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    if (provider.authority == null) {
                        continue;
                    }
                    for (String authority : provider.authority.split(";")) {
                        if (authority.endsWith(RuleManage.FP_UN) || authority.endsWith(RuleManage.FP_JN)) {
                            return authority;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
        return "";
    }

    /**
     * The SDK download services (RuleManage.S_DN, S_GN) the package declares, joined with ",";
     * "" when it declares neither.
     */
    public static String getServices(Context context, String packageName) {
        StringBuilder sb = new StringBuilder();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (ServiceInfo service : info.services) {
                    if (RuleManage.S_DN.equals(service.name) || RuleManage.S_GN.equals(service.name)) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(service.name);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
        return sb.toString();
    }

    /**
     * The required activities the package does not declare, joined with ","; "" when all are
     * declared.
     */
    public static String getActivities(Context context, String packageName, String[] required) {
        List<String> declared = new ArrayList<String>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (info.activities != null) {
                for (ActivityInfo activity : info.activities) {
                    declared.add(activity.name);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
        StringBuilder sb = new StringBuilder();
        for (String name : required) {
            if (!declared.contains(name)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(name);
            }
        }
        return sb.toString();
    }

    /**
     * The package name of the APK at filePath, or "" when it is not a readable APK.
     */
    public static String isValidApk(String filePath, Context context) {
        if (Utils.stringIsEmpty(filePath)) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(filePath, 0);
            if (info != null && info.packageName != null) {
                return info.packageName;
            }
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
        return "";
    }

    /**
     * Starts the package installer for the APK (from a Service too).
     */
    public static void installApk(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(getIntent(context, filePath, intent));
    }

    /**
     * Adds the APK as data to the intent: a FileProvider content uri with read permission from
     * API 24, a file uri before.
     */
    public static Intent getIntent(Context context, String filePath, Intent intent) {
        File file = new File(filePath);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, getProviderAuthority(context, context.getPackageName()), file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, APK_TYPE);
        return intent;
    }
}
