/*
 * Wraps one feed ad's views and turns visibility and taps into tracking reports and a follow-up
 * action. A pre-draw listener, registered while the view is attached, calls checkShow before each
 * frame until the impression has been sent. dispatchTouchEvent records the last down and up
 * coordinates, which the click path substitutes into URLs and reports. performClick adds a
 * download record and, when clktype is 1, first resolves a click id over the network. openMethod
 * then sends the click report and tries the deep link, then a download service, then the landing
 * page.
 */
package com.calbetor.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.calbetor.feed.JMobFeedAd;
import com.calbetor.listener.OnSendReportListener;
import com.calbetor.utils.LogUtil;
import com.altavel.adsdk.AdActivity;
import com.altavel.adsdk.DownloadService;
import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.entity.GdtEntity;
import com.altavel.adsdk.gdService;
import com.altavel.adsdk.net.HttpUtil;
import com.altavel.adsdk.net.TaskEntity;
import com.altavel.adsdk.parser.GdtParser;
import com.altavel.adsdk.report.ReportRule;
import com.altavel.adsdk.utils.DatabaseUtils;
import com.altavel.adsdk.utils.Record;
import com.altavel.adsdk.utils.Utils;

/**
 * The view of one feed ad (JMobFeedAd.getAdView). The app adds it to its list item and puts the ad's
 * own views into it. It reports the impression (imp, 523) once, the first time it is seen on
 * screen, and on a tap reports the click (click, 524) and opens the deep link, the download or the
 * landing page.
 */
public class MonitorView extends FrameLayout {
    /**
     * 广告实体
     */
    private AdEntity mAdEntity;
    private JMobFeedAd mJMobFeedAd;
    /* 展示是否已上报 */
    private boolean isShowReported = false;
    /**
     * Database row id from the last click's insertDownloadRecord; -1 until one succeeds, and
     * passed to the landing page as sq_id.
     */
    private long sqId = -1;
    /**
     * These start at -999 and hold the latest down and up positions once touches arrive.
     */
    private float mDownX = -999;
    private float mDownY = -999;
    private float mUpX = -999;
    private float mUpY = -999;
    /**
     * Reused buffer for getGlobalVisibleRect, so no Rect is allocated on each frame.
     */
    private final Rect mVisibleRect = new Rect();

    private final ViewTreeObserver.OnPreDrawListener mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            checkShow();
            // Returning true lets the frame draw; the listener only observes.
            return true;
        }
    };

    public MonitorView(Context context) {
        super(context);
    }

    public void setAdEntity(AdEntity adEntity) {
        mAdEntity = adEntity;
    }

    public void setJMobFeedAd(JMobFeedAd jMobFeedAd) {
        mJMobFeedAd = jMobFeedAd;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
        super.onDetachedFromWindow();
    }

    /**
     * 检查是否显示在屏幕上，首次显示时发送展示监播统计
     */
    private void checkShow() {
        // Without an entity nothing is reported, and checking goes on in later frames until
        // setAdEntity provides one.
        if (isShowReported || mAdEntity == null) {
            return;
        }
        // The view must be shown through its whole parent chain and have some area inside the
        // window. The flag is set before sending, so a failed send is never retried from this
        // view.
        if (isShown() && getGlobalVisibleRect(mVisibleRect)) {
            isShowReported = true;
            try {
                new ReportRule.Builder().arrayList(mAdEntity.imp).setIsfxy(mAdEntity.isfxy)
                        .sendTypeId(523)
                        .setRequestListener(new OnSendReportListener() {
                            @Override
                            public void onSuccess(String url) {
                                // Each confirmed URL is removed from the list together with its
                                // '@@'-suffixed form, so the list keeps only URLs not yet
                                // confirmed.
                                mAdEntity.imp.remove(url);
                                mAdEntity.imp.remove(url + "@@");
                            }
                        })
                        .build().sendReportTrack();
            } catch (Throwable e) {
                LogUtil.e(e.toString());
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Coordinates are relative to this view and are recorded before children receive the
        // event, so they are captured even when a child handles the touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mUpX = event.getX();
            mUpY = event.getY();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // The click listener runs first; tracking and navigation follow whatever it returned.
        boolean handled = super.performClick();
        sendClick();
        return handled;
    }

    private void sendClick() {
        if (mAdEntity == null) {
            return;
        }
        /* 插入数据库记录 */
        try {
            // If the insert throws, sqId keeps its previous value, -1 at first.
            sqId = Utils.insertDownloadRecord(getContext(), mAdEntity);
        } catch (Throwable e) {
        }
        // 判断是否广点通
        if (mAdEntity.clktype == 1) {
            // With clktype 1, the landing URL, with touch coordinates substituted, is first
            // requested to obtain a click id; any other value opens the landing URL at once.
            HttpUtil.AddTaskToQueueHead(Utils.replaceXY(mAdEntity.lpg, mDownX, mDownY, mUpX, mUpY,
                    getClass().getName()), 263, new GdtParser(), new TaskEntity.OnResultListener() {
                @Override
                public void onResult(Object requestObj) {
                    TaskEntity task = (TaskEntity) requestObj;
                    GdtEntity gdt = (GdtEntity) task.outObject;
                    // Success needs ret "0" and a non-empty click id. Then clktype goes back to 0
                    // so a later click opens directly, the click id replaces the placeholder in
                    // the click URLs and the stored record, and lpg becomes the returned
                    // destination link if there is one.
                    if (!TextUtils.isEmpty(gdt.getRet()) && gdt.getRet().equals("0")
                            && !TextUtils.isEmpty(gdt.getClickid())) {
                        mAdEntity.clktype = 0;
                        /* 替换点击地址中的clickid */
                        mAdEntity.click = Utils.replaceClickId(mAdEntity.click, gdt.getClickid());
                        try {
                            // If the record lookup fails or one of its fields is null, the
                            // exception is only logged and navigation still goes ahead.
                            Record record = DatabaseUtils.getRecordById(getContext(), sqId);
                            record.setInstallsucc(record.getInstallsucc().replaceAll("__CLICK_ID__", gdt.getClickid()));
                            record.setAppactive(record.getAppactive().replaceAll("__CLICK_ID__", gdt.getClickid()));
                            record.setDownsucc(record.getDownsucc().replaceAll("__CLICK_ID__", gdt.getClickid()));
                            DatabaseUtils.updateRecord(getContext(), record, sqId);
                        } catch (Throwable e) {
                            LogUtil.e(e.toString());
                        }
                        if (!TextUtils.isEmpty(gdt.getDstlink(mAdEntity.noxy))) {
                            mAdEntity.lpg = gdt.getDstlink(mAdEntity.noxy).replaceAll("__CLICK_ID__", gdt.getClickid());
                        }
                    }
                    // The request's result and its error callback both end in openMethod with the
                    // current lpg.
                    openMethod(mAdEntity.lpg);
                }

                @Override
                public void onError(Object error) {
                    openMethod(mAdEntity.lpg);
                }
            });
        } else {
            openMethod(mAdEntity.lpg);
        }
    }

    private void openMethod(String url) {
        // With an empty url nothing is reported or opened.
        if (Utils.stringIsEmpty(url)) {
            return;
        }
        // 检查广告着陆页地址是否需要替换
        String action = Utils.replaceXY(url, mDownX, mDownY, mUpX, mUpY, getClass().getName());
        // Confirmed click URLs are dropped from mAdEntity.click in the same way as impressions;
        // any exception is swallowed so navigation still goes ahead.
        try {
            // 发送点击监播统计
            new ReportRule.Builder().arrayList(mAdEntity.click)
                    .sendTypeId(524)
                    .change_WH(Utils.getRigthWH(getContext()), Utils.getErroWH(getContext()),
                            Utils.getViewLocation(this))
                    .clickXY(mDownX, mDownY, mUpX, mUpY)
                    .setIsfxy(mAdEntity.isfxy)
                    .setRequestListener(new OnSendReportListener() {
                        @Override
                        public void onSuccess(String url) {
                            mAdEntity.click.remove(url);
                            mAdEntity.click.remove(url + "@@");
                        }
                    }).build().sendReportTrack();
        } catch (Throwable e) {
        }
        try {
            // The deep link is tried first. If the device can resolve it, the app is started from
            // the application context (hence NEW_TASK), the kt tracking list is reported, and no
            // download or landing page follows.
            if (!Utils.stringIsEmpty(mAdEntity.dplink)) {
                Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAdEntity.dplink));
                if (Utils.deviceCanHandleIntent(getContext(), deeplinkIntent)) {
                    deeplinkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().getApplicationContext().startActivity(deeplinkIntent);
                    // 发送监播
                    new ReportRule.Builder().clickXY(mDownX, mDownY, mUpX, mUpY).setIsfxy(mAdEntity.isfxy)
                            .arrayList(mAdEntity.kt).sendTypeId(523).build().sendReportTrack();
                    return;
                }
            }
        } catch (Throwable e) {
            LogUtil.e("start deeplinkIntent err.", e);
        }
        // A URL containing .apk, one that Utils.isAPK accepts, or act 2 is treated as a download.
        if (action.endsWith(".apk") || action.contains(".apk") || Utils.isAPK(action) || mAdEntity.act == 2) {
            try {
                // A new download record is inserted for a clone whose lpg is the substituted URL,
                // and that row id goes to the service.
                AdEntity temp = (AdEntity) mAdEntity.clone();
                temp.lpg = action;
                long id = Utils.insertDownloadRecord(getContext(), temp);
                Intent downIntent = new Intent(getContext().getApplicationContext(), DownloadService.class);
                downIntent.putExtra("action", "b");
                downIntent.putExtra("id", id);
                downIntent.putExtra("dtimes", mAdEntity.dtimes);
                // startService returns null when the service cannot be found; the same request
                // then goes to the fallback service.
                if (getContext().getApplicationContext().startService(downIntent) == null) {
                    Intent gdIntent = new Intent(getContext().getApplicationContext(), gdService.class);
                    gdIntent.putExtra("action", "b");
                    gdIntent.putExtra("id", id);
                    gdIntent.putExtra("dtimes", mAdEntity.dtimes);
                    getContext().getApplicationContext().startService(gdIntent);
                }
            } catch (Throwable e) {
                LogUtil.e("start download err.", e);
            }
            Utils.showToast(getContext(), "正在下载中...请稍候!");
        } else {
            try {
                /* 打开落地页 */
                Intent in = new Intent(getContext(), AdActivity.class);
                in.putExtra("url", action);
                in.putExtra("dtimes", mAdEntity.dtimes);
                if (!TextUtils.isEmpty(mAdEntity.dplink)) {
                    in.putExtra("dplink", mAdEntity.dplink);
                }
                in.putExtra("sq_id", sqId);
                in.putExtra("act", mAdEntity.act);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(in);
            } catch (Throwable e) {
                LogUtil.e("start AdActivity err.", e);
            }
        }
    }
}
