package com.altavel.adsdk;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calbetor.utils.LogUtil;
import com.altavel.adsdk.download.DownloadCallback;
import com.altavel.adsdk.download.DownloadManager;
import com.altavel.adsdk.download.DownloadRequest;
import com.altavel.adsdk.download.Priority;
import com.altavel.adsdk.info.DeviceInfo;
import com.altavel.adsdk.utils.AppUtils;
import com.altavel.adsdk.utils.DatabaseUtils;
import com.altavel.adsdk.utils.NetworkUtil;
import com.altavel.adsdk.utils.NotificationUtils;
import com.altavel.adsdk.utils.Record;
import com.altavel.adsdk.utils.Utils;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class dService extends Service implements DownloadCallback {

    public static final String ACTION_DOWNLOAD_START = "b";

    public static final String ACTION_PKG_ADD = "d";


    private static volatile HashMap<Integer, Long> recordIdByRequest = new HashMap<Integer, Long>();
    private static volatile HashMap<String, Long> recordIdByPkg = new HashMap<String, Long>();

    private ArrayList<Long> activeDownloadIds = new ArrayList<Long>();


    private NotificationManager mNotificationManager;

    private static HashMap<Long, Integer> backMap = new HashMap<Long, Integer>();

    private static DownloadManager downloadManager;

    public static String DL_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separator + "Altavel" + "/Download/";


    private NetworkChangeReceiver mNetworkChangeReceiver;
    private PackageAddReceiver mPackageAddReceiver;

    private String pkg_from_other = "";

    private static ThreadPoolExecutor notificationExecutor = (ThreadPoolExecutor) Executors
            .newFixedThreadPool(3);


    private boolean isDtimes = true;
    private boolean isFirstFailure = true;
    private int dtimes = 1;
    private int dtimes_cont = 1;

    private int hidedtip = 0;


    private NotificationUtils notificationUtils;

    @Override
    public void onCreate() {
        super.onCreate();

        if (downloadManager == null) {
            downloadManager = new DownloadManager.Builder()
                    .context(this).threadPoolSize(3).build();
        }


        if (mNetworkChangeReceiver == null) {
            mNetworkChangeReceiver = new NetworkChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mNetworkChangeReceiver, filter);
        }


        if (mPackageAddReceiver == null) {
            mPackageAddReceiver = new PackageAddReceiver();
            IntentFilter filter_add = new IntentFilter();
            filter_add.addAction("android.intent.action.PACKAGE_INSTALL");
            filter_add.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter_add.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter_add.addDataScheme("package");
            registerReceiver(mPackageAddReceiver, filter_add);
        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null == intent) {
            return super.onStartCommand(intent, flags, startId);
        }
        try {
            if (intent.hasExtra("hidedtip"))
                hidedtip = intent.getIntExtra("hidedtip", 0);

            if (intent.hasExtra("pkg"))
                pkg_from_other = intent.getStringExtra("pkg");
            String action = intent.getStringExtra("action");

            if (intent.hasExtra("dtimes"))
                dtimes = intent.getIntExtra("dtimes", 0);

            if (!ACTION_DOWNLOAD_START.equals(action)) {
                //2安装回调
                if (ACTION_PKG_ADD.equals(action)) {
                    if (intent.hasExtra("extra")) {
                        Bundle extras = intent.getBundleExtra("extra");
                        String pkg = extras.getString("pkg");
                        cancelNotification(this, pkg);
                        if (!Utils.stringIsEmpty(pkg)) {
                            if (recordIdByPkg.containsKey(pkg)) {
                                long id = recordIdByPkg.get(pkg);
                                final Record record = DatabaseUtils.getRecordById(this, id);
                                if (record != null) {
                                    Utils.sendRequest(this, record, 531, id);
                                    try {
                                        Handler uiHandler = new Handler(Looper.getMainLooper());
                                        uiHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                try {
                                                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkg);
                                                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                                    startActivity(launchIntent);
                                                } catch (Throwable e) {
                                                }
                                            }
                                        }, 2500L);
                                    } catch (Throwable e) {
                                    }
                                    Utils.sendRequest(this, record, 532, id);
                                    showPackAddNotification(this, pkg, record.getFilePath(),
                                            record.getAppname(), record.getAppicon());
                                }
                            }
                        }
                    }
                }
                //1下载回调
            } else {
                boolean isDownloaded = false;
                final long downloadId = intent.getLongExtra("id", -1);
                Record record = DatabaseUtils.getRecordById(this, downloadId);
                String pkg = "";
                if (record != null) {
                    pkg = AppUtils.isValidApk(record.getFilePath(), this);
                    isDownloaded = isDownloaded(record);
                    if (isDownloaded) {
                        record.setPkgName(pkg);
                        record.setFilePath(record.getFilePath());
                        record.setDayofyear(DeviceInfo.getToday());
                        DatabaseUtils.updateRecord(this, record, downloadId);
                    }
                }

                if (isDownloaded) {
                    try {
                        AppUtils.installApk(this, record.getFilePath());
                        showDownloadedNotification(this, pkg, record.getFilePath(), record.getAppname(), record.getAppicon(), record.getSin());
                        recordIdByPkg.put(record.getPkgName(), downloadId);
                        for (int i = 0; i < activeDownloadIds.size(); i++) {
                            if (activeDownloadIds.get(i) == downloadId) {
                                activeDownloadIds.remove(i);
                            }
                        }
                    } catch (Throwable e) {
                    }
                    return super.onStartCommand(intent, flags, startId);
                } else {
                    if (record != null) {
                        DownloadRequest request = new DownloadRequest.Builder()
                                .url(record.getUrl())
                                .downloadCallback(dService.this).retryTime(1)
                                .retryInterval(5, TimeUnit.SECONDS)
                                .progressInterval(2, TimeUnit.SECONDS)
                                .priority(Priority.HIGH).build();
                        if (intent.getBooleanExtra("isdown", true)) {
                            int key = downloadManager.add(request);
                            cacheDownloadId(downloadId);
                            recordIdByRequest.put(key, downloadId);
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @SuppressLint("WrongConstant")
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        try {
            int REQUEST_CODE = 1;
            Intent mIntent = new Intent(this,
                    PackageAddReceiver.class);
            mIntent.setAction(Constants.ACTION_START_UP);
            mIntent.setPackage(getPackageName());
            mIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            PendingIntent pIntent = PendingIntent.getBroadcast(this,
                    REQUEST_CODE, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mgr.cancel(pIntent);
            long triggerTime = SystemClock.elapsedRealtime() + Constants.FIFTEEN_MINUTES;
            mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pIntent);
        } catch (Exception e) {
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mNetworkChangeReceiver != null) {
            unregisterReceiver(mNetworkChangeReceiver);
        }
        if (mPackageAddReceiver != null) {
            unregisterReceiver(mPackageAddReceiver);
        }
    }


    private boolean isDownloaded(Record record) {
        String filePath = record.getFilePath();
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        return Utils.apkExists(filePath);
    }

    private void cacheDownloadId(long downloadId) {
        if (!activeDownloadIds.contains(downloadId)) {
            activeDownloadIds.add(downloadId);
        }
    }

    @Override
    public void onRetry(int id) {

    }

    @Override
    public void onStart(int id, final long totalBytes) {

    }

    @Override
    public void onFailure(int id, final int statusCode, final String errMsg) {
        try {
            if (isDtimes) {
                long downloadId = recordIdByRequest.get(id);
                Record record = DatabaseUtils.getRecordById(this, downloadId);
                if (isFirstFailure) {
                    DownloadRequest request = new DownloadRequest.Builder()
                            .url(record.getUrl())
                            .downloadCallback(dService.this).retryTime(1)
                            .retryInterval(10, TimeUnit.SECONDS)
                            .progressInterval(1, TimeUnit.SECONDS)
                            .priority(Priority.HIGH).build();
                    isFirstFailure = false;
                    recordIdByRequest.put(downloadManager.add(request), downloadId);
                    cacheDownloadId(downloadId);
                } else {
                    DownloadRequest request = new DownloadRequest.Builder()
                            .url(record.getUrl())
                            .downloadCallback(dService.this).retryTime(1)
                            .retryInterval(5, TimeUnit.SECONDS)
                            .progressInterval(1, TimeUnit.SECONDS)
                            .priority(Priority.HIGH).build();
                    recordIdByRequest.put(downloadManager.add(request), downloadId);
                    cacheDownloadId(downloadId);
                }
                dtimes_cont++;
                if (dtimes_cont >= dtimes)
                    isDtimes = false;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onProgress(int id, long completeBytes, final long totalBytes) {
        if (recordIdByRequest.containsKey(id)) {
            long downloadId = recordIdByRequest.get(id);
            Record record = DatabaseUtils.getRecordById(this, downloadId);
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(0);
            String progress = numberFormat.format((float) completeBytes
                    / (float) totalBytes * 100)
                    + "%";

            showDownloadingNotification(this, record.getPkgName(), record.getAppname(), record.getAppicon(), progress);

        }

    }

    @Override
    public void onSuccess(int id, String filePath) {

        LogUtil.d("path:" + filePath);
        try {
            File file = new File(filePath);
            String pkg = AppUtils.isValidApk(file.getPath(), this);
            if (Utils.stringIsEmpty(pkg_from_other))
                pkg_from_other = pkg;
            if (!Utils.stringIsEmpty(pkg)) {
                long downloadId = recordIdByRequest.get(id);
                Record record = DatabaseUtils.getRecordById(this, downloadId);
                if (backMap.containsKey(downloadId) && backMap.get(downloadId) == 1) {
                    showDownloadedNotification(this, pkg, filePath, record.getAppname(), record.getAppicon(), record.getSin());
                    backMap.remove(downloadId);
                } else {
                    if (record != null) {
                        AppUtils.installApk(this, filePath);
                        showDownloadedNotification(this, pkg, filePath, record.getAppname(), record.getAppicon(), record.getSin());
                        recordIdByRequest.remove(id);
                    } else {
                        record = DatabaseUtils.getRecordByPkg(this, pkg);
                        if (record != null) {
                            AppUtils.installApk(this, filePath);
                            showDownloadedNotification(this, pkg, filePath, record.getAppname(), record.getAppicon(), record.getSin());
                            recordIdByRequest.remove(id);
                        }
                    }
                }
                Utils.sendRequest(this, record, 530, downloadId);
                record.setPkgName(pkg);
                record.setFilePath(filePath);
                record.setDayofyear(DeviceInfo.getToday());
                recordIdByPkg.put(pkg, downloadId);
                DatabaseUtils.updateRecord(this, record, downloadId);
            } else {
                LogUtil.d("----pkg null");
            }
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }

    }

    private void cancelNotification(Context context, String pkg) {
        try {
            mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(pkg.hashCode());
        } catch (Exception e) {
        }
    }

    private void showDownloadedNotification(final Context context, final String pkg, final String filePath, final String appname, final String appicon, int sin) {
        notificationExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mNotificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    String title = "";
                    if (!Utils.stringIsEmpty(pkg)) {
                        title = pkg;
                    }
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    installIntent = AppUtils.getIntent(context, filePath,
                            installIntent);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                            installIntent, 0);

                    if (notificationUtils == null) {
                        notificationUtils = new NotificationUtils(context);
                    }
                    notificationUtils.sendNotificationIntent(title, title + "\u5df2\u4e0b\u8f7d\u5b8c\u6210,\u70b9\u51fb\u8bf7\u5b89\u88c5!",pendingIntent);
                } catch (Exception e) {
                }
            }

        });
    }

    private void showDownloadingNotification(final Context context, final String pkg, final String appname, final String appicon, final String progress) {
        notificationExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String title = "";
                    if (!Utils.stringIsEmpty(appname)) {
                        title = appname;
                    } else if (!Utils.stringIsEmpty(pkg)) {
                        title = pkg;
                    }
                    mNotificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (notificationUtils == null) {
                            notificationUtils = new NotificationUtils(context);
                        }
                        notificationUtils.sendNotification(title + "已下载 ", title + "已下载 " + progress);
                    } else {
                        if (TextUtils.isEmpty(title)) {
                            notification = new Notification.Builder(context)
                                    .setContentTitle(title).setWhen(System.currentTimeMillis())
                                    .setContentText(title + "已下载 " + progress)
                                    .setTicker(title + "已下载 " + progress)
                                    .setSmallIcon(android.R.drawable.stat_sys_download)
                                    .build();
                        } else {
                            notification = new Notification.Builder(context)
                                    .setContentTitle(title).setContentText(title + "已下载 " + progress)
                                    .setTicker(title + "已下载 " + progress)
                                    .setSmallIcon(android.R.drawable.stat_sys_download)
                                    .build();
                        }
                        mNotificationManager.notify(pkg.hashCode(), notification);
                    }
                } catch (Exception e) {
                }

            }
        });
    }

    private void showPackAddNotification(final Context context, final String pkg,
                                         final String filePath, final String appname, final String appicon) {
        notificationExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Notification.Builder mBuilder = null;
                    mNotificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent launchIntent = getPackageManager()
                            .getLaunchIntentForPackage(pkg);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                            launchIntent, 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (notificationUtils == null) {
                            notificationUtils = new NotificationUtils(context);
                        }
                        notificationUtils.sendNotificationIntent(pkg, appname + "已安装成功,点击进入!", pendingIntent);
                    } else {
                        mBuilder = new Notification.Builder(context)
                                .setContentTitle(pkg)
                                .setWhen(System.currentTimeMillis())
                                .setContentText(appname + "已安装成功,点击进入!")
                                .setTicker(appname + "已安装成功,点击进入!")
                                .setSmallIcon(android.R.drawable.stat_sys_download);
                        mBuilder.setContentIntent(pendingIntent);

                        Notification notification = mBuilder.build();
                        mNotificationManager.notify(pkg.hashCode(), notification);
                    }
                } catch (Exception e) {
                }
            }
        });
    }


    private void showPausedNotification(final Context context, final String pkg, final String appname, final String appicon) {
        notificationExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String title = "";
                    if (!Utils.stringIsEmpty(appname)) {
                        title = appname;
                    } else if (!Utils.stringIsEmpty(pkg)) {
                        title = pkg;
                    }
                    mNotificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (notificationUtils == null) {
                            notificationUtils = new NotificationUtils(context);
                        }
                        notificationUtils.sendNotification(title, title + "您当前在非WIFI网络环境下，已暂停下载");
                    } else {
                        notification = new Notification.Builder(context)
                                .setContentTitle(title).setWhen(System.currentTimeMillis())
                                .setContentText(title + "您当前在非WIFI网络环境下，已暂停下载")
                                .setTicker(title + "您当前在非WIFI网络环境下，已暂停下载")
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .build();
                        mNotificationManager.notify(pkg.hashCode(), notification);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * 网络状态变化广播接收
     */
    class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (!Utils.stringIsEmpty(action) && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    if (NetworkUtil.getInstance(context).isMobileConnected() && hidedtip == 1
                            && null != downloadManager) {
                        long[] array = new long[activeDownloadIds.size()];
                        for (int i = 0; i < activeDownloadIds.size(); i++) {
                            array[i] = activeDownloadIds.get(i);
                            Record record = DatabaseUtils.getRecordById(context, array[i]);
                            showPausedNotification(context, record.getPkgName(), record.getAppname(), record.getAppicon());
                        }
                        downloadManager.cancelAll();

                        for (Long id : activeDownloadIds) {
                            try {
                                Intent service = new Intent(context.getApplicationContext(),
                                        DownloadService.class);
                                service.putExtra("action", ACTION_DOWNLOAD_START);
                                service.putExtra("id", id);
                                service.putExtra("dtimes", dtimes);
                                service.putExtra("isdown", true);
                                context.getApplicationContext().startService(service);
                                if (!Utils.isServiceExisted(context, DownloadService.class.getName())) {
                                    Intent serviceg = new Intent(context.getApplicationContext(),
                                            gdService.class);
                                    serviceg.putExtra("action", ACTION_DOWNLOAD_START);
                                    serviceg.putExtra("id", id);
                                    serviceg.putExtra("dtimes", dtimes);
                                    serviceg.putExtra("isdown", true);
                                    context.getApplicationContext().startService(serviceg);
                                }
                            } catch (Throwable e) {
                            }
                        }
                    } else {
                        if (NetworkUtil.getInstance(context).isConnected()) {
                            for (Long id : activeDownloadIds) {
                                try {
                                    Intent service = new Intent(context.getApplicationContext(),
                                            DownloadService.class);
                                    service.putExtra("action", ACTION_DOWNLOAD_START);
                                    service.putExtra("id", id);
                                    service.putExtra("dtimes", dtimes);
                                    service.putExtra("isdown", true);
                                    context.getApplicationContext().startService(service);
                                    if (!Utils.isServiceExisted(context, DownloadService.class.getName())) {
                                        Intent serviceg = new Intent(context.getApplicationContext(),
                                                gdService.class);
                                        serviceg.putExtra("action", ACTION_DOWNLOAD_START);
                                        serviceg.putExtra("id", id);
                                        serviceg.putExtra("dtimes", dtimes);
                                        serviceg.putExtra("isdown", true);
                                        context.getApplicationContext().startService(serviceg);
                                    }
                                } catch (Throwable e) {
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
            }

        }
    }

}
