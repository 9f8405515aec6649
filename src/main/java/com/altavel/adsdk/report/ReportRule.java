package com.altavel.adsdk.report;

import android.os.Handler;
import android.os.Looper;

import com.altavel.adsdk.Constants;
import com.altavel.adsdk.net.HttpUtil;
import com.altavel.adsdk.net.TaskThreadPool;
import com.altavel.adsdk.utils.Utils;
import com.calbetor.listener.OnSendReportListener;
import com.calbetor.utils.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Sends a list of tracking urls (impression 523, click 524, video start 525, play time 526,
 * complete 527, landing page close 528, download/install/open 530-532, download start 533,
 * detail jump 534) with GET, off the main thread. Before sending, a trailing "@@" is dropped and
 * the macros are filled: the GDT click id, the click coordinates (only when isfxy is 1, else the
 * "unknown" -999), the play position, the real screen size in place of the wrong one, and the view
 * location. The listener is told, on the main thread, of each url that was sent with HTTP 200;
 * failed urls stay in the caller's list for the next report.
 */
public class ReportRule {

    /** Macro for the play position given to currentPosition. */
    public static final String PLAY_POSITION = "__PLAY_POSITION__";
    /** Macro for the view location given to change_WH. */
    public static final String VIEW_LOCATION = "__VIEW_LOCATION__";

    private static final String MARK = "@@";
    private static final int UNKNOWN_XY = -999;

    private final ArrayList<String> urls;
    private final int sendTypeId;
    private final int isfxy;
    private final float downX, downY, upX, upY;
    private final int position;
    private final String rightWH, erroWH, viewLocation;
    private final String gdtClickId;
    private final OnSendReportListener listener;

    private ReportRule(Builder builder) {
        // A copy: the callers' listeners remove entries from their list while this one is sent.
        urls = builder.urls == null ? new ArrayList<String>() : new ArrayList<String>(builder.urls);
        sendTypeId = builder.sendTypeId;
        isfxy = builder.isfxy;
        downX = builder.downX;
        downY = builder.downY;
        upX = builder.upX;
        upY = builder.upY;
        position = builder.position;
        rightWH = builder.rightWH;
        erroWH = builder.erroWH;
        viewLocation = builder.viewLocation;
        gdtClickId = builder.gdtClickId;
        listener = builder.listener;
    }

    public void sendReportTrack() {
        if (urls.isEmpty()) {
            return;
        }
        TaskThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    if (Utils.stringIsEmpty(url)) {
                        continue;
                    }
                    if (url.endsWith(MARK)) {
                        url = url.substring(0, url.length() - MARK.length());
                    }
                    send(url);
                }
            }
        });
    }

    private void send(final String url) {
        InputStream is = null;
        try {
            String track = fill(url);
            LogUtil.d("report " + sendTypeId + ":" + track);
            is = HttpUtil.getInstance().doGet(track);
            if (is == null) {
                return;
            }
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onSuccess(url);
                        } catch (Throwable e) {
                            LogUtil.e(e.toString());
                        }
                    }
                });
            }
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private String fill(String url) {
        if (!Utils.stringIsEmpty(gdtClickId)) {
            url = url.replace(Constants.CLICKID, gdtClickId);
        }
        if (isfxy == 1) {
            url = Utils.replaceXY(url, downX, downY, upX, upY, "ReportRule");
        } else {
            url = Utils.replaceXY(url, UNKNOWN_XY, UNKNOWN_XY, UNKNOWN_XY, UNKNOWN_XY, "ReportRule");
        }
        url = url.replace(PLAY_POSITION, String.valueOf(position));
        if (!Utils.stringIsEmpty(erroWH) && !Utils.stringIsEmpty(rightWH)) {
            url = url.replace(erroWH, rightWH);
        }
        if (viewLocation != null) {
            url = url.replace(VIEW_LOCATION, viewLocation);
        }
        return url;
    }

    public static class Builder {
        private ArrayList<String> urls;
        private int sendTypeId;
        private int isfxy;
        private float downX = UNKNOWN_XY, downY = UNKNOWN_XY, upX = UNKNOWN_XY, upY = UNKNOWN_XY;
        private int position;
        private String rightWH, erroWH, viewLocation;
        private String gdtClickId;
        private OnSendReportListener listener;

        public Builder() {
        }

        public Builder arrayList(ArrayList<String> urls) {
            this.urls = urls;
            return this;
        }

        public Builder sendTypeId(int sendTypeId) {
            this.sendTypeId = sendTypeId;
            return this;
        }

        public Builder setIsfxy(int isfxy) {
            this.isfxy = isfxy;
            return this;
        }

        public Builder clickXY(float downX, float downY, float upX, float upY) {
            this.downX = downX;
            this.downY = downY;
            this.upX = upX;
            this.upY = upY;
            return this;
        }

        public Builder currentPosition(int position) {
            this.position = position;
            return this;
        }

        public Builder change_WH(String rightWH, String erroWH, String viewLocation) {
            this.rightWH = rightWH;
            this.erroWH = erroWH;
            this.viewLocation = viewLocation;
            return this;
        }

        public Builder setGdtClickId(String gdtClickId) {
            this.gdtClickId = gdtClickId;
            return this;
        }

        public Builder setRequestListener(OnSendReportListener listener) {
            this.listener = listener;
            return this;
        }

        public ReportRule build() {
            return new ReportRule(this);
        }
    }
}
