/*
 * A process-wide singleton that prepares the SDK. initAdManager picks the download directories,
 * deletes a storage folder that has gone stale, and creates its Data and Download subfolders. It
 * then initializes geo, app and device info, calls AltavelAdAPI.HQ with the appid and saves the
 * appid. A repeat call returns early once isInited is set and DeviceInfo.device is non-null.
 */
package com.altavel.adsdk;

import android.content.Context;
import android.os.Environment;

import com.calbetor.utils.LogUtil;
import com.altavel.adsdk.download.DownloadRequest;
import com.altavel.adsdk.info.AppInfo;
import com.altavel.adsdk.info.DeviceInfo;
import com.altavel.adsdk.info.GeoInfo;
import com.altavel.adsdk.net.AltavelAdAPI;
import com.altavel.adsdk.utils.PreferencesHelper;
import com.altavel.adsdk.utils.Utils;

import java.io.File;

public final class AdManager {
    /**
     * Set at the end of initAdManager even when an error was caught, so a later call skips the
     * work only if DeviceInfo.device is also non-null.
     */
    private boolean isInited = false;
    private static AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    //广告最后更新时间
    public static long interstLastUpdate = 0;
    public static long splashLastUpdate = 0;

    /**
     * 初始化AdManager类
     *
     * @param context 应用程序上下文环境
     * @param appid   应用在Uniplay的唯一识别号
     */

    public void initAdManager(Context context, String appid) {
        try {
            if (isInited && null != DeviceInfo.device) {
                return;
            }
            try {
                // When the isSDCARD preference is false, both download paths point to the
                // app-specific external files folder with a trailing separator. If
                // getExternalFilesDir returns null, the exception is logged and the previous paths
                // are kept.
                if (!PreferencesHelper.getInstance(context).isSDCARD()) {
                    DownloadRequest.DEFAULT_DIR = context.getExternalFilesDir(null).getPath() + File.separator;
                    dService.DL_PATH = context.getExternalFilesDir(null).getPath() + File.separator;
                } else {
                    LogUtil.e("default use sd card path");
                }
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
            try {
                File mFile = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "Altavel");
                if (mFile.exists()) {
                    long update = mFile.lastModified();
                    // The folder's age in whole days is the millisecond difference divided by
                    // 86,400,000. A folder last modified 17 days ago is deleted; one 16.9 days old
                    // gives 16 after integer division and is kept.
                    if ((System.currentTimeMillis() - update) / (1 * 24 * 60 * 60 * 1000) > 16) {
                        Utils.deleteDirWihtFile(mFile, true);
                    }
                }
            } catch (Throwable e) {
                LogUtil.e(e.toString());
            }
            try {
                // Creates the Data and Download subfolders if they are missing; mkdirs failures
                // are only logged and do not stop initialization.
                File mFile = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "Altavel/Data/");
                if (!mFile.exists()) {
                    boolean created = mFile.mkdirs();
                    LogUtil.d("file create:" + created + "--path:" + mFile.getAbsolutePath());
                }
                File downloadDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "Altavel/Download/");
                if (!downloadDir.exists()) {
                    boolean created1 = downloadDir.mkdirs();
                    LogUtil.d("file create:" + created1 + "--path:" + downloadDir.getAbsolutePath());
                }
            } catch (Throwable e) {
                LogUtil.e(e.toString());
            }
            // The info objects are initialized before HQ runs, and the appid is saved only after
            // HQ returns.
            GeoInfo.initGeoInfo(context);
            AppInfo.initAppInfo(context);
            DeviceInfo.initDeviceInfo(context);
            AltavelAdAPI.getInstance().HQ(context, appid);
            PreferencesHelper.getInstance(context).saveAppid(appid);


        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
        // Reached even after a caught exception, so a failed initialization is still marked as
        // done.
        isInited = true;
    }
}
