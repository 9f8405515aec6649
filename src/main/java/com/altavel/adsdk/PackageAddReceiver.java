/*
 * Watches for package broadcasts and, for a newly added package, passes that package's name to
 * DownloadService as an ACTION_PKG_ADD request. If DownloadService is not then reported as
 * running, it sends the same request to gdService. onReceive drops null or action-less input
 * before handleIntent runs. handleIntent does all parsing inside a catch-all, so any failure
 * quietly discards the broadcast.
 */
package com.altavel.adsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calbetor.utils.LogUtil;
import com.altavel.adsdk.utils.Utils;

public class PackageAddReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Null context or intent, and intents with no action, stop here, so handleIntent() never
        // sees a null action.
        if (null == context || null == intent) {
            return;
        }
        if (intent.getAction() == null) return;
        handleIntent(context, intent);
    }

    private void handleIntent(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            LogUtil.d(action);
            String packageName = null;
            // Only ACTION_PACKAGE_ADDED is handled; any other action is logged and ignored.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                Uri data = intent.getData();
                if (data != null) {
                    // For data such as "package:com.example.app", the scheme-specific part is
                    // "com.example.app".
                    packageName = data.getSchemeSpecificPart();
                }
                if (null != packageName) {
                    // Anything up to and including the first remaining colon is dropped, so
                    // "x:com.example.app" becomes "com.example.app"; a name with no colon is kept
                    // as is.
                    if (packageName.contains(":"))
                        packageName = packageName.subSequence(packageName.indexOf(":") + 1, packageName.length()).toString();

                    // The name travels under key "pkg" inside a Bundle put as the "extra" extra,
                    // and the same Bundle is reused for the gdService intent.
                    Bundle bundle = new Bundle();
                    bundle.putString("pkg", packageName);
                    Intent in = new Intent(context, DownloadService.class);
                    in.putExtra("action", DownloadService.ACTION_PKG_ADD);
                    in.putExtra("extra", bundle);
                    context.getApplicationContext().startService(in);

                    // If DownloadService is not reported as running after the start request, the
                    // same ACTION_PKG_ADD action and bundle also go to gdService.
                    if (!Utils.isServiceExisted(context, DownloadService.class.getName())) {
                        LogUtil.d("--existed gdService send add package action");
                        Intent gdIntent = new Intent(context, gdService.class);
                        gdIntent.putExtra("action", DownloadService.ACTION_PKG_ADD);
                        gdIntent.putExtra("extra", bundle);
                        context.getApplicationContext().startService(gdIntent);
                    }
                }
            }
        } catch (Throwable E) {

        }
    }
}
