package com.altavel.adsdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.altavel.adsdk.Constants;
import com.altavel.adsdk.DownloadService;
import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.report.ReportRule;
import com.calbetor.utils.LogUtil;

import org.json.JSONArray;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String, time, intent, view, file and download-record helpers.
 */
public class Utils {

    /** The only pattern the failure timestamps are saved and compared in. */
    private static final String DATE_PATTERN = "yyyy-M-d HH:mm:ss";

    /** How often DeleteDownLoadContentFileByTimeInterval runs, and how old a file it deletes. */
    private static final long DEL_INTERVAL = 24 * 60 * 60 * 1000L;
    private static final long DEL_FILE_AGE = 7 * 24 * 60 * 60 * 1000L;

    /**
     * True for null, blank text and the text "null".
     */
    public static boolean stringIsEmpty(String s) {
        return s == null || s.trim().isEmpty() || "null".equalsIgnoreCase(s.trim());
    }

    /**
     * The current local time in the pattern.
     */
    public static String getDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /**
     * True while now is less than hours after start (both in "yyyy-M-d HH:mm:ss"); false when
     * start cannot be read.
     */
    public static boolean isWithinHours(String start, String now, int hours) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
            long startTime = format.parse(start).getTime();
            long nowTime = format.parse(now).getTime();
            return nowTime - startTime < hours * 60 * 60 * 1000L;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True for an http:// or https:// URL with a host (and optionally a port and path).
     */
    public static boolean isHttpUrl(String url) {
        if (stringIsEmpty(url)) {
            return false;
        }
        return url.trim().matches("(?i)https?://[A-Za-z0-9.\\-]+(:\\d{1,5})?(/\\S*)?");
    }

    /**
     * True when at least one activity can handle the intent.
     */
    public static boolean deviceCanHandleIntent(Context context, Intent intent) {
        try {
            return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when a service of this app with the class name is running.
     */
    public static boolean isServiceExisted(Context context, String serviceClassName) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.service.getClassName().equals(serviceClassName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
        return false;
    }

    /**
     * A short toast, shown on the main thread.
     */
    public static void showToast(final Context context, final String msg) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    LogUtil.e(e.toString());
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /**
     * Fills the click-coordinate macros of the url with the touch points (whole pixels; the
     * -999 default means "unknown"). tag names the caller in the log.
     */
    public static String replaceXY(String url, float downX, float downY, float upX, float upY, String tag) {
        if (stringIsEmpty(url)) {
            return url;
        }
        LogUtil.d(tag + " replaceXY");
        return url.replace(Constants.IT_CLK_PNT_DOWN_X, String.valueOf((int) downX))
                .replace(Constants.IT_CLK_PNT_DOWN_Y, String.valueOf((int) downY))
                .replace(Constants.IT_CLK_PNT_UP_X, String.valueOf((int) upX))
                .replace(Constants.IT_CLK_PNT_UP_Y, String.valueOf((int) upY));
    }

    /**
     * A new list with every __CLICK_ID__ replaced by clickId; empty for null.
     */
    public static ArrayList<String> replaceClickId(ArrayList<String> urls, String clickId) {
        ArrayList<String> list = new ArrayList<String>();
        if (urls == null) {
            return list;
        }
        for (String url : urls) {
            list.add(url == null ? null : url.replace(Constants.CLICKID, clickId == null ? "" : clickId));
        }
        return list;
    }

    /**
     * The http(s) URL a deep link carries (plain or URL-encoded), or the deep link itself when it
     * carries none.
     */
    public static String getUrlFromDepLink(String deeplink) {
        if (stringIsEmpty(deeplink)) {
            return deeplink;
        }
        Matcher m = Pattern.compile("(?i)https?(://|%3A%2F%2F)").matcher(deeplink);
        if (!m.find() || m.start() == 0) {
            return deeplink;
        }
        String url = deeplink.substring(m.start());
        if (m.group(1).startsWith("%")) {
            int amp = url.indexOf('&');
            if (amp > 0) {
                url = url.substring(0, amp);
            }
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
        }
        return url;
    }

    /**
     * True when the url names an APK file (anywhere, e.g. in its query). No network access.
     */
    public static boolean isAPK(String url) {
        return !stringIsEmpty(url) && url.toLowerCase(Locale.ROOT).contains(".apk");
    }

    /**
     * "x,y,width,height" of the view on the screen; "" for null.
     */
    public static String getViewLocation(View view) {
        if (view == null) {
            return "";
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0] + "," + location[1] + "," + view.getWidth() + "," + view.getHeight();
    }

    /**
     * The real full screen size, "widthxheight".
     */
    public static String getRigthWH(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getRealMetrics(dm);
        } catch (Exception e) {
            dm = context.getResources().getDisplayMetrics();
        }
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * The size the app's display metrics report (without system bars), "widthxheight".
     */
    public static String getErroWH(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * A close button drawn in code (a dark disc with a white cross), for when no close image loads.
     * The caller sets its size and click listener; btnsz is the size in dp, 0 for the default.
     */
    public static View getDrawCloseView(Context context, int btnsz) {
        final float density = context.getResources().getDisplayMetrics().density;
        View view = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                float size = Math.min(getWidth(), getHeight());
                float c = size / 2;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(128, 0, 0, 0));
                canvas.drawCircle(c, c, c, paint);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(Math.max(2 * density, size / 12));
                paint.setStrokeCap(Paint.Cap.ROUND);
                float d = size * 0.3f;
                canvas.drawLine(d, d, size - d, size - d, paint);
                canvas.drawLine(size - d, d, d, size - d, paint);
            }
        };
        int side = (int) ((btnsz > 0 ? btnsz : Constants.CLOSE_BUTTON) * density);
        view.setMinimumWidth(side);
        view.setMinimumHeight(side);
        return view;
    }

    /**
     * Side of the close button in px: btnsz dp when given, at most maxWH; maxWH otherwise.
     */
    public static int getBtnsz(int maxWH, int btnsz, float density) {
        if (btnsz <= 0) {
            return maxWH;
        }
        return Math.min((int) (btnsz * density), maxWH);
    }

    /**
     * At most once a day, deletes files older than a week from the download folder, on a
     * background thread.
     */
    public static void DeleteDownLoadContentFileByTimeInterval(Context context) {
        try {
            final PreferencesHelper ph = PreferencesHelper.getInstance(context);
            if (System.currentTimeMillis() - ph.getDelDirTime() < DEL_INTERVAL) {
                return;
            }
            ph.saveDelDirTime();
            final String path = DownloadService.DL_PATH;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File[] files = new File(path).listFiles();
                    if (files == null) {
                        return;
                    }
                    long now = System.currentTimeMillis();
                    for (File file : files) {
                        if (file.isFile() && now - file.lastModified() > DEL_FILE_AGE) {
                            deleteFile(file);
                        }
                    }
                }
            }).start();
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
    }

    /**
     * Deletes everything inside dir, and dir itself when deleteDir is true.
     */
    public static void deleteDirWihtFile(File dir, boolean deleteDir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirWihtFile(file, true);
                } else {
                    file.delete();
                }
            }
        }
        if (deleteDir) {
            dir.delete();
        }
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * True when the file is there, not empty, and a readable APK.
     */
    public static boolean apkExists(String filePath) {
        if (stringIsEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return file.isFile() && file.length() > 0 && isApkArchive(file);
    }

    private static boolean isApkArchive(File file) {
        try {
            java.util.zip.ZipFile zip = new java.util.zip.ZipFile(file);
            try {
                return zip.getEntry("AndroidManifest.xml") != null;
            } finally {
                zip.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores a download record for the ad and returns its row id (-1 on failure).
     */
    public static long insertDownloadRecord(Context context, AdEntity ad) {
        Record record = new Record();
        record.setUrl(ad.lpg);
        record.setPkgName(ad.pkg);
        record.setAppname(ad.appname);
        record.setAppicon(ad.appicon);
        record.setSin(ad.sin);
        record.setFilePath("");
        record.setDownsucc(toJson(ad.downsucc));
        record.setInstallsucc(toJson(ad.installsucc));
        record.setAppactive(toJson(ad.appactive));
        return DatabaseUtils.insertRecord(context, record);
    }

    /**
     * Reports the record's stored tracks: 530 download succeeded (downsucc), 531 installed
     * (installsucc), 532 opened (appactive). The same install or open tracks are sent once per
     * file or package. A null record sends nothing.
     */
    public static void sendRequest(Context context, Record record, int type, long id) {
        if (record == null) {
            return;
        }
        try {
            String tracks;
            PreferencesHelper ph = PreferencesHelper.getInstance(context);
            if (type == 530) {
                tracks = record.getDownsucc();
            } else if (type == 531) {
                tracks = record.getInstallsucc();
                if (tracks.equals(ph.getInstallsucc(record.getFilePath()))) {
                    return;
                }
                ph.savaInstallsucc(record.getFilePath(), tracks);
            } else if (type == 532) {
                tracks = record.getAppactive();
                if (tracks.equals(ph.getAppactive(record.getPkgName()))) {
                    return;
                }
                ph.savaAppactive(record.getPkgName(), tracks);
            } else {
                return;
            }
            ArrayList<String> list = toList(tracks);
            LogUtil.d("sendRequest " + type + " id:" + id + " tracks:" + list.size());
            if (!list.isEmpty()) {
                new ReportRule.Builder().arrayList(list).sendTypeId(type).build().sendReportTrack();
            }
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
    }

    private static String toJson(ArrayList<String> list) {
        return new JSONArray(list == null ? new ArrayList<String>() : list).toString();
    }

    private static ArrayList<String> toList(String json) {
        ArrayList<String> list = new ArrayList<String>();
        if (stringIsEmpty(json)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                if (!stringIsEmpty(array.optString(i))) {
                    list.add(array.optString(i));
                }
            }
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
        return list;
    }

    /**
     * The view drawn into a bitmap; null for null or an unmeasured view.
     */
    public static Bitmap view2Bitmap(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A blurred copy of the bitmap (scaled down, then RenderScript blur); null for null.
     */
    public static Bitmap blur(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = Math.max(1, bitmap.getWidth() / 4);
        int height = Math.max(1, bitmap.getHeight() / 4);
        Bitmap output = Bitmap.createScaledBitmap(bitmap, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        RenderScript rs = RenderScript.create(context);
        try {
            Allocation in = Allocation.createFromBitmap(rs, output);
            Allocation out = Allocation.createTyped(rs, in.getType());
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(20f);
            script.setInput(in);
            script.forEach(out);
            out.copyTo(output);
        } finally {
            rs.destroy();
        }
        return output;
    }
}
