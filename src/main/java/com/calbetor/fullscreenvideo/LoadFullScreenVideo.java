/*
 * Loads one full-screen video ad and shows it. loadFullScreenVideoAd checks the slot and the
 * request rules, then posts a network task. The result comes back through onResult or onError. An
 * accepted ad is stored in the singleton, and its video is downloaded on a single worker thread,
 * which reports back through a Handler that calls the listener. showFullScreenVideoAd reads that
 * stored ad, so it only works after onResult has accepted one. The adViewState field blocks
 * overlapping loads: load() sets it to Request_State, and it is reset on the failure paths and
 * when the download finishes.
 */
package com.calbetor.fullscreenvideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.calbetor.activity.AdLandScapeVideoActivity;
import com.calbetor.activity.AdVideoActivity;
import com.calbetor.builder.AdSlot;
import com.calbetor.listener.ClearListener;
import com.calbetor.listener.OnFullScreenVideoAdListener;
import com.calbetor.utils.LogUtil;
import com.calbetor.video.jmvideoplay.JMMediaManager;
import com.calbetor.video.jmvideoplay.JMUtils;
import com.calbetor.video.jmvideoplay.JMobVideoPlayer;
import com.calbetor.video.jmvideoplay.Jmvd;
import com.calbetor.video.jmvideoplay.JmvdMgr;
import com.altavel.adsdk.AdManager;
import com.altavel.adsdk.DownloadService;
import com.altavel.adsdk.basic.RuleManage;
import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.imagecache.AsyncImageLoader;
import com.altavel.adsdk.net.ErrorCode;
import com.altavel.adsdk.net.HttpUtil;
import com.altavel.adsdk.net.TaskEntity;
import com.altavel.adsdk.net.AltavelAdAPI;
import com.altavel.adsdk.parser.AdParser;
import com.altavel.adsdk.parser.ParserTags;
import com.altavel.adsdk.report.RuleCheckCallBack;
import com.altavel.adsdk.utils.DownLoadUtil;
import com.altavel.adsdk.utils.MD5Util;
import com.altavel.adsdk.utils.PreferencesHelper;
import com.altavel.adsdk.utils.ScreenUtil;
import com.altavel.adsdk.utils.Utils;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Gets network task results as an OnResultListener; the single shared instance keeps one listener,
 * one ad and one load state across calls.
 */
public class LoadFullScreenVideo implements TaskEntity.OnResultListener {
    /**
     * app_id,申请媒介id时获取的
     */
    private String mAppId;
    private String slotid;
    /**
     * context
     */
    private Context mContext;
    private PreferencesHelper ph;

    /**
     * Has one worker, so video downloads run one at a time off the caller's thread, and any extra
     * submitted task waits in the queue.
     */
    private ThreadPoolExecutor mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    /**
     * Set by the download runnable, cleared by a show or by the player's ClearListener, and read
     * by isFullScreenVideoReady.
     */
    private boolean isVideoReady = false;
    private JMobVideoPlayer mJMobVideoPlayer;
    /**
     * The last ad accepted in adopt(); the video download, the logo preload and
     * showFullScreenVideoAd all read it.
     */
    private AdEntity ad;

    private static volatile LoadFullScreenVideo instance;

    /**
     * Created lazily on first use, so slot, listener and state carry over from one load to the
     * next.
     */
    public static synchronized LoadFullScreenVideo getInstance() {
        if (instance == null) {
            synchronized (LoadFullScreenVideo.class) {
                if (instance == null) {
                    instance = new LoadFullScreenVideo();
                }
            }
        }
        return instance;
    }

    private LoadFullScreenVideo() {
    }

    final int Default_State = 0;//默认

    final int Request_State = 1;//请求广告
    /**
     * Holds Request_State while a request or download is in flight; a new load is then rejected
     * with "loading video".
     */
    protected int adViewState;//枚举

    private boolean mMute;

    private boolean autoPlay;

    private int mWidth;// 宽

    private int mHeight;// 高

    private OnFullScreenVideoAdListener listener;

    public void loadFullScreenVideoAd(AdSlot adSlot, OnFullScreenVideoAdListener fullScreenVideoAdListener) {
        loadFullScreenVideoAd(adSlot, false, fullScreenVideoAdListener);
    }

    /**
     * The listener and autoPlay are stored before the busy check, so a rejected call still
     * replaces the listener that the running load will report to.
     */
    public void loadFullScreenVideoAd(AdSlot adSlot, boolean isAutoPlayOnVideoPrepare, OnFullScreenVideoAdListener fullScreenVideoAdListener) {
        try {
            // With no listener there is nowhere to report to, so the call returns silently.
            if (fullScreenVideoAdListener == null)
                return;
            listener = fullScreenVideoAdListener;
            autoPlay = isAutoPlayOnVideoPrepare;
            if (adViewState == Request_State) {
                listener.onFullScreenVideoAdFail("loading video");
                return;
            }
            if (adSlot == null) {
                listener.onFullScreenVideoAdFail("adSlot null.");
                return;
            }
            if (Utils.stringIsEmpty(adSlot.getAppId())) {
                listener.onFullScreenVideoAdFail(ErrorCode.APPID_ERRO.getMessage());
                return;
            }
            if (adSlot.getContext() == null) {
                listener.onFullScreenVideoAdFail("context null");
                return;
            }

            // The slot is always "cvideo", whatever the AdSlot holds.
            slotid = "cvideo";
            mContext = adSlot.getContext();
            mAppId = adSlot.getAppId();
            mMute = adSlot.getMute();
            // The manager is set up with this app id before the rule checks below run.
            AdManager.getInstance().initAdManager(mContext, mAppId);
            String error = RuleManage.getInstance().configRight(mContext,
                    mAppId, RuleManage.B_ARR);
            if (!Utils.stringIsEmpty(error)) {
                listener.onFullScreenVideoAdFail(error);
                return;
            }

            // A non-positive size keeps the previous value, which is 0 on the first load. These
            // values go into the request parameters in load().
            if (adSlot.getAdImageWidth() > 0) {
                mWidth = adSlot.getAdImageWidth();
            }

            if (adSlot.getAdImageHeight() > 0) {
                mHeight = adSlot.getAdImageHeight();
            }

            // The send limit is checked here and again in load(); this check does not touch
            // adViewState.
            if (!RuleManage.getInstance().isSend(mContext, "cvideo", mAppId)) {
                listener.onFullScreenVideoAdFail(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
                return;
            }
            ph = PreferencesHelper.getInstance(mContext);
            load();
        } catch (Throwable e) {
            listener.onFullScreenVideoAdFail(e.getMessage());
        }
    }

    public boolean isFullScreenVideoReady() {
        return isVideoReady;
    }

    /**
     * Releases any earlier player, marks the instance busy, and queues the request at the head of
     * the HTTP queue. The reply arrives in onResult or onError.
     */
    private void load() {
        try {
            try {
                // A failure to release the earlier player is only logged, so a new request can
                // still be sent.
                JMMediaManager.instance().releaseMediaPlayer();
                JmvdMgr.clearFullScreenVideo();
            } catch (Throwable e) {
                LogUtil.e(e.toString());
            }
            adViewState = Request_State;
            if (!RuleManage.getInstance().isSend(mContext, slotid, mAppId)) {
                adViewState = Default_State;
                if (listener != null) {
                    listener.onFullScreenVideoAdFail(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
                }
                LogUtil.d(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
                return;
            }
            String params = HttpUtil.createPostParams(mContext, mAppId,
                    slotid, 1, mWidth, mHeight);
            // The task id 259 is what onResult and onError match on. AdParser puts the parsed
            // AdEntity into the task's outObject.
            HttpUtil.AddTaskToQueueHead(AltavelAdAPI.getInstance().getXUrl(),
                    mAppId, params, 259, new AdParser(), this);
        } catch (Throwable e) {
            // Here the state is cleared, but the listener is not told.
            adViewState = Default_State;
        }
    }

    /**
     * Builds a player bound to the stored ad, registers it as the full-screen video in JmvdMgr,
     * and starts the playing activity.
     */
    public void showFullScreenVideoAd(Context context) {

        try {
            if (null == context) {
                return;
            }
            // A show uses up readiness, so isFullScreenVideoReady returns false until another
            // download succeeds.
            if (isVideoReady) {
                isVideoReady = false;
            }
            // The player is built with mContext from the load; the context passed in is only used
            // to start the activity.
            mJMobVideoPlayer = new JMobVideoPlayer(mContext);
            mJMobVideoPlayer.setUserCurrent(false);
            mJMobVideoPlayer.setClearListener(new ClearListener() {
                @Override
                public void canClear() {
                    isVideoReady = false;
                }
            });
            mJMobVideoPlayer.setMute(mMute);
            JmvdMgr.setFullScreenVideo(mJMobVideoPlayer);
            mJMobVideoPlayer.setAdEntity(ad, null, Jmvd.SCREEN_WINDOW_NORMAL);
            if (listener != null) {
                mJMobVideoPlayer.setFullScreenVideoAdListener(listener);
            }

            // The landscape activity is used only when the screen is in landscape now and
            // ad.autoscreen is 1. For example, landscape with autoscreen 0 opens AdVideoActivity.
            boolean isLandscape = ScreenUtil.isLandScape(mContext);
            Intent intent = new Intent();
            if (isLandscape && ad.autoscreen == 1) {
                intent.setClass(context, AdLandScapeVideoActivity.class);

            } else {
                intent.setClass(context, AdVideoActivity.class);
            }
            intent.putExtra(ParserTags.adentity, ad);
            intent.putExtra(ParserTags.fsv, ParserTags.fsv);
            // NEW_TASK lets a context that is not an Activity, such as the application context,
            // start the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } catch (Exception e) {
            if (listener != null) {
                listener.onFullScreenVideoAdFail(e.getMessage());
            }
        }

    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent after a successful download: the load is no longer busy, the listener hears
                // it is ready, and with autoPlay on the ad is shown at once using mContext.
                case 261:
                    adViewState = Default_State;
                    if (listener != null) {
                        listener.onFullScreenVideoAdReady();
                        if (autoPlay) {
                            showFullScreenVideoAd(mContext);
                        }

                    }

                    break;
                // Sent after a failed download or an exception in the download runnable.
                case 262:
                    adViewState = Default_State;
                    if (listener != null) {
                        listener.onFullScreenVideoAdFail("cache failed");
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onResult(Object entity) {

        TaskEntity taskEntity = (TaskEntity) entity;
        if (taskEntity.taskId == 259) {
            AdEntity adEntity = (AdEntity) taskEntity.outObject;
            if (adEntity.res == 0) {

                try {
                    // The pacing values from the server are saved before the rule check, so they
                    // apply even if the check intercepts.
                    if (ph != null) {
                        ph.savaNoadnum(slotid, adEntity.noadnum);
                        ph.savaNoadwait(slotid, adEntity.noadwait);
                        ph.saveOPENMDID(adEntity.openmdid);
                        ph.saveSDCARD(adEntity.issdcard != 0);
                    }

                } catch (Throwable e) {
                    LogUtil.e(e.toString());
                }

                // Checking ends in adopt() when the ad is accepted and in intercept() when it is
                // rejected.
                RuleManage.getInstance().Checking(mContext, adEntity,
                        new RuleCheckCallBack() {
                            @Override
                            public void adopt() {
                                try {
                                    LogUtil.d(adEntity.dplink);
                                    if (!TextUtils.isEmpty(adEntity.dplink)) {
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW, Uri
                                                .parse(adEntity.dplink));
                                        if (!Utils.deviceCanHandleIntent(mContext, intent)) {
                                            if (TextUtils.isEmpty(adEntity.lpg) || adEntity.dplink.equalsIgnoreCase(adEntity.lpg)) {
                                                if (listener != null) {
                                                    listener.onFullScreenVideoAdFail(ErrorCode.APP_NOT_FOUND.getCode());
                                                }
                                                adViewState = Default_State;
                                                return;
                                            }

                                        }
                                    }
                                } catch (Exception e) {
                                    LogUtil.e(e.toString());
                                }
                                if (ph != null) {
                                    // Acceptance resets the per-app failure count and time that
                                    // intercept and onError increase.
                                    ph.saveCcont(mAppId, 0);
                                    ph.saveCtime(mAppId, "");
                                    ph.savaNoadnum(slotid, adEntity.noadnum);
                                    ph.savaNoadwait(slotid, adEntity.noadwait);
                                }


                                try {
                                    if (null != ph) {
                                        // Prunes cached videos. For each stored md5, the age is
                                        // (now minus saved time) / 1000 seconds, and the file is
                                        // deleted when that is more than vdeltm. Example: saved
                                        // 100000 ms ago gives 100 s; with vdeltm 60 the file is
                                        // deleted. A saved time of 0 gives an age of 0, so that
                                        // file is kept unless vdeltm is negative.
                                        String vurlMd5Array[] = ph.getVurlMd5Array();
                                        if (vurlMd5Array != null)
                                            for (String localPlayVurlMd5 : vurlMd5Array) {
                                                long savedPlayVurlTime = ph.getPlayVurlTime(localPlayVurlMd5);
                                                long ageSeconds = System.currentTimeMillis() - savedPlayVurlTime;
                                                ageSeconds = ageSeconds / 1000;
                                                if (savedPlayVurlTime == 0)
                                                    ageSeconds = savedPlayVurlTime;
                                                if (ageSeconds > adEntity.vdeltm) {
                                                    Utils.deleteFile(new File(DownloadService.DL_PATH + localPlayVurlMd5));
                                                }
                                            }
                                    }
                                    if (null != ph)
                                        ph.saveVurlMd5(MD5Util.getMD5(adEntity.vurl));
                                    // Set before downLoadVideo and downLoadLogo, which both read
                                    // it.
                                    ad = adEntity;
                                    try {
                                        // Sets the saved playback progress for this video's cached
                                        // file back to 0, so playback starts from the beginning.
                                        JMUtils.saveProgress(mContext, new File(DownloadService.DL_PATH + MD5Util.getMD5(adEntity.vurl)).getAbsolutePath(), 0);
                                    } catch (Throwable e) {
                                        LogUtil.e(e.toString());
                                    }
                                } catch (Throwable e) {
                                    LogUtil.e(e.toString());
                                }

                                // The video download is queued on the worker thread, and the logo
                                // preload starts right away.
                                downLoadVideo();
                                downLoadLogo();
                            }

                            @Override
                            public void intercept(ErrorCode errorCode) {
                                if (listener != null) {
                                    listener.onFullScreenVideoAdFail(errorCode.getCode());
                                }
                                adViewState = Default_State;
                                if (ph != null) {
                                    ph.saveCcont(mAppId, ph.getCcont(mAppId) + 1);
                                    ph.saveCtime(mAppId, Utils.getDate("yyyy-M-d HH:mm:ss"));
                                }
                            }
                        });
            } else {

                if (listener != null) {
                    if (null != adEntity.msg && !adEntity.msg.isEmpty()) {
                        listener.onFullScreenVideoAdFail(adEntity.msg);
                    } else {
                        listener.onFullScreenVideoAdFail(ErrorCode.FOUND_AD_ERR.getCode());
                    }
                }
                adViewState = Default_State;
                // Failure bookkeeping is the same as in intercept, and the server's pacing values
                // are saved as well.
                try {
                    if (ph != null) {
                        ph.saveCcont(mAppId, ph.getCcont(mAppId) + 1);
                        ph.saveCtime(mAppId, Utils.getDate("yyyy-M-d HH:mm:ss"));
                        ph.savaNoadnum(slotid, adEntity.noadnum);
                        ph.savaNoadwait(slotid, adEntity.noadwait);
                    }
                } catch (Throwable e) {
                    LogUtil.e(e.toString());
                }
            }
        }
    }

    @Override
    public void onError(Object taskentity) {
        try {
            TaskEntity taskEntity = (TaskEntity) taskentity;
            if (taskEntity.taskId == 259) {
                if (!Utils.stringIsEmpty(taskEntity.u_appid)) {
                    if (listener != null) {
                        listener.onFullScreenVideoAdFail(taskEntity.errorMsg.errorMessage);
                    }
                } else {
                    if (listener != null) {
                        listener.onFullScreenVideoAdFail(taskEntity.errorMsg.errorMessage);
                    }
                }
                adViewState = Default_State;
                if (ph != null) {
                    ph.saveCcont(mAppId, ph.getCcont(mAppId) + 1);
                    ph.saveCtime(mAppId, Utils.getDate("yyyy-M-d HH:mm:ss"));
                }
            }
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
    }

    /**
     * Downloads the file named by the md5 of vurl, passing vmd5 and the URL, and stores the
     * outcome in isVideoReady. It then posts 261 or 262 so the listener is called on the Handler's
     * thread.
     */
    private Runnable downLoadVideo = new Runnable() {

        @Override
        public void run() {
            try {
                isVideoReady = DownLoadUtil.downloadAd(mContext,
                        MD5Util.getMD5(ad.vurl), ad.vmd5, ad.vurl);
                if (isVideoReady) {
                    mHandler.sendEmptyMessage(261);
                } else {
                    mHandler.sendEmptyMessage(262);
                }
            } catch (Exception e) {
                isVideoReady = false;
                mHandler.sendEmptyMessage(262);
            }

        }
    };

    /**
     * Submission is skipped while this same runnable is already waiting in the queue. A run that
     * has already left the queue does not block a new submission.
     */
    private void downLoadVideo() {

        if (!mThreadPool.getQueue().contains(downLoadVideo)) {
            mThreadPool.execute(downLoadVideo);
        }
    }

    /**
     * Sets the shared image loader to cache files under DL_PATH and preloads the ad icon into it.
     */
    private void downLoadLogo() {
        AsyncImageLoader.getInstance().init(mContext).setCache2File(true)
                .setCachedDir(DownloadService.DL_PATH);
        AsyncImageLoader.getInstance().preLoadNextImage(ad.icon);
    }
}
