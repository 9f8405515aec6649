/*
 * Requests a video ad for an app id, screens it through RuleManage, caches its video on a
 * one-thread pool, and later starts InterstitialAdActivity with the ad's fields. loadVideoAd
 * queues the HTTP request. onResult receives the parsed AdEntity, and its adopt callback either
 * marks an HTML ad ready or hands the video to loadVideo, whose outcome reaches mHandler as
 * MSG_LOAD_FINISH or MSG_LOAD_ERROR. adViewState blocks overlapping requests until one of those
 * paths resets it. Readiness lives both in the static isVideoReady flag and in per-app-id maps,
 * which playVideoAd reads and then clears. init must run first, because it sets the context, the
 * preferences and the pool.
 */
package com.altavel.adsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.calbetor.utils.LogUtil;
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
import com.altavel.adsdk.utils.PicUtils;
import com.altavel.adsdk.utils.PreferencesHelper;
import com.altavel.adsdk.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class VideoAd implements TaskEntity.OnResultListener {
    /**
     * Global ready flag for the latest request, whichever app id it was for. It is written by the
     * download thread and read by callers, so it is volatile to make those writes visible across
     * threads. It is separate from the per-id flags in adIsReadyMap.
     */
    private static volatile boolean isVideoReady = false;
    private Context context;
    private VideoAdListener videoAdListener;
    private AdEntity ad;

    /**
     * Singleton created by getInstance; it is volatile for the double-checked locking there.
     */
    private static volatile VideoAd instance;
    /**
     * Drawable resource id for the player's top-left logo; 0 means no logo is passed to the
     * activity.
     */
    private int video_topleft_logo = 0;
    private String adLogo;
    private ThreadPoolExecutor mThreadPool;
    private boolean autoPlay;
    /**
     * Set to Request_State when a request is queued, and held until the server reply fails, the ad
     * is intercepted, or the video download reports back. While it is set, loadVideoAd rejects new
     * requests, and playVideoAd returns silently for ids that are not ready.
     */
    private int adViewState;
    private static final int Default_State = 0;
    private static final int Request_State = 1;
    private OnVideoLPGListener onVideoLPGListener;
    /**
     * Filled only for responses whose u_appid is non-empty; an entry is removed once playVideoAd
     * launches it.
     */
    private Map<String, AdEntity> adMap = new HashMap<String, AdEntity>(); // 每个appid对应的广告数据
    /**
     * Synchronized because the loadVideo worker thread writes to it while callers read it.
     */
    private Map<String, Boolean> adIsReadyMap = Collections.synchronizedMap(new HashMap<String, Boolean>());// 每个appid对应的videoready标志
    private PreferencesHelper ph;
    private long startTime;
    /**
     * Id returned by Utils.insertDownloadRecord and sent to the activity as sq_id. It stays -1
     * until the first successful insert, and a failed insert leaves the previous value in place.
     */
    private long sqId = -1;
    /**
     * Current app id. init stores it normalized, but each loadVideoAd or playVideoAd call with an
     * explicit id replaces it as given. The no-argument overloads and the failure counters use it.
     */
    private String altavelAppid;

    public void setTopLeftLogo(int id) {
        this.video_topleft_logo = id;
    }

    public void setAdLogo(String logo) {
        this.adLogo = logo;
    }

    public VideoAdListener getVideoAdListener() {
        return videoAdListener;
    }

    public void setVideoAdListener(VideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }

    public VideoAd setOnLPGClickListener(OnVideoLPGListener onLPGClickListener) {
        this.onVideoLPGListener = onLPGClickListener;
        return this;
    }

    public OnVideoLPGListener getOnVideoLPGListener() {
        return onVideoLPGListener;
    }

    /**
     * The first call also builds mHandler, which binds to the Looper of the calling thread, so
     * that call must be made on a thread that has a Looper.
     */
    public static synchronized VideoAd getInstance() {
        if (instance == null) {
            synchronized (VideoAd.class) {
                if (instance == null) {
                    instance = new VideoAd();
                }
            }
        }
        return instance;
    }

    private VideoAd() {

    }

    /**
     * appId must be non-null. It is trimmed and lowercased, so " AbC " becomes "abc", while
     * AdManager receives the raw value. The pool is created once and has one thread, so video
     * downloads run one after another.
     */
    public VideoAd init(Context context, String appId,
                        VideoAdListener videoAdListener) {
        this.context = context;
        this.altavelAppid = appId.trim().toLowerCase();
        Utils.DeleteDownLoadContentFileByTimeInterval(context);
        AdManager.getInstance().initAdManager(context, appId);
        if (mThreadPool == null) {
            mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        }
        ph = PreferencesHelper.getInstance(context);
        this.setVideoAdListener(videoAdListener);
        return instance;
    }

    /**
     * Uses the id from init, or from the last explicit load or play call, with auto-play off.
     */
    public void loadVideoAd() {
        loadVideoAd(altavelAppid, false);
    }

    public void loadVideoAd(String appId) {
        loadVideoAd(appId, false);
    }

    /**
     * 创建并预加载广告
     *
     * @param autoPlay 加载完成后是否自动播放
     */

    public void loadVideoAd(String appId, boolean autoPlay) {
        LogUtil.d("appId:" + appId + "---altavelAppId:" + altavelAppid);

        // The id given here is stored exactly as passed, without the trim and lowercase that init
        // applies, and becomes the key for the ready and ad maps.
        this.altavelAppid = appId;
        this.autoPlay = autoPlay;

        // Checks run in this order: configuration, a pending request, then RuleManage.isSend. Each
        // rejection reports through onVideoAdFailed and returns.
        String errorMsg = RuleManage.getInstance().configRight(context,
                altavelAppid, RuleManage.A_ARR);
        if (!Utils.stringIsEmpty(errorMsg)) {
            if (videoAdListener != null) {
                videoAdListener.onVideoAdFailed(errorMsg);
            }
            return;
        }
        if (adViewState == Request_State) {
            if (videoAdListener != null) {
                videoAdListener
                        .onVideoAdFailed(ErrorCode.REQUEST_STATE_LIMIT.getCode());
            }
            return;
        }

        // Cleared only after the first two checks pass, so a call rejected by them keeps the
        // previous ad's flag.
        isVideoReady = false;
        /*
		 * 判断是否请求
		 */
        boolean isSend = RuleManage.getInstance().isSend(context, "video",
                altavelAppid);
        if (!isSend) {
            if (videoAdListener != null) {
                videoAdListener.onVideoAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT
                        .getCode());
            }
            return;
        }
        // This makes playVideoAd treat the id as not ready until the new download succeeds.
        adIsReadyMap.put(altavelAppid, false); // 每次请新广告时将该字段置为false
        try {
            // Set before the parameters are built, so the catch below can reset it if building or
            // queuing throws.
            adViewState = Request_State;
            String postParams = HttpUtil.createPostParams(context, altavelAppid, "video", Constants.AD_TYPE_VIDEO, 0, 0);
            // The response comes back to onResult or onError with taskId MSG_REQUES_AD, which both
            // switches match.
            HttpUtil.AddTaskToQueueHead(AltavelAdAPI.getInstance().getVideoUrl(), altavelAppid,
                    postParams, Constants.MSG_REQUES_AD,
                    new AdParser(), this);

        } catch (Exception e) {
            if (videoAdListener != null) {
                videoAdListener
                        .onVideoAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
            }
            adViewState = Default_State;
        }
    }

    /**
     * For an id that was never loaded, get returns null; unboxing that null throws
     * NullPointerException, which the catch turns into false.
     */
    public boolean isVideoReady(String appId) {
        if (appId == null || null == adIsReadyMap) {
            return false;
        }
        try {
            return adIsReadyMap.get(appId);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reflects only the most recent request, regardless of app id.
     */
    public boolean isVideoReady() {
        return isVideoReady;
    }

    public void playVideoAd() {
        playVideoAd(altavelAppid);
    }

    /**
     * Replaces altavelAppid with the given id, then launches the ad stored for that id in adMap.
     */
    public void playVideoAd(String appId) {
        LogUtil.d("appId:" + appId + "---altavelAppId:" + altavelAppid);
        this.altavelAppid = appId;
        try {
            // An id that is not ready returns silently while a request is pending, and otherwise
            // reports "reload try again!". Readiness comes from adIsReadyMap, where only requests
            // with a non-empty u_appid are ever set to true.
            if (adViewState == Request_State && !isVideoReady(altavelAppid)) {
                return;
            }
            if (!isVideoReady(altavelAppid)) {
                if (videoAdListener != null) {
                    videoAdListener.onVideoAdFailed("reload try again!");
                }
                return;
            }
            ad = adMap.get(altavelAppid);
            // A ready flag with no map entry, or a missing context, ends here without any
            // callback.
            if (context == null || ad == null) {
                isVideoReady = false;
                return;
            }

            try {
                // Failures are ignored, and sqId then keeps its earlier value.
                sqId = Utils.insertDownloadRecord(context, ad);
            } catch (Throwable e) {
            }

            // An ad with no video URL gets MANIFESTS_ERR and, unlike a launched ad, stays in both
            // maps.
            if (!TextUtils.isEmpty(ad.vurl)) {
                Intent it = new Intent(context, InterstitialAdActivity.class);
                it.putExtra("vhtml", ad.vhtml);
                it.putExtra("vurl", ad.vurl);
                it.putExtra("adw", ad.adw);
                it.putExtra("adh", ad.adh);
                it.putExtra("stretch", ad.stretch);
                it.putExtra("lurl", ad.lurl);
                it.putExtra("lpg", ad.lpg);
                it.putExtra("lpgclose", ad.lpgclose);

                // Click URLs are merged into lpgclick and de-duplicated through a HashSet, which
                // drops order. For example, lpgclick [a, b] plus click [b, c] yields a, b and c in
                // unspecified order, and this merged list replaces the ad's own field.
                if (ad.lpgclick != null && ad.click != null) {
                    ad.lpgclick.addAll(ad.click);
                    Set<String> noDuplicateList = new HashSet<String>(ad.lpgclick);
                    ad.lpgclick = new ArrayList<String>(noDuplicateList);
                }
                it.putExtra("lpgclick", ad.lpgclick);
                it.putExtra("vs", ad.vs);
                it.putExtra("vc", ad.vc);
                it.putExtra("vi", ad.vi);
                it.putExtra("kt", ad.kt);
                it.putExtra("keep", ad.keep);
                it.putExtra("imp", ad.imp);
                it.putExtra("pkg", ad.pkg);
                it.putExtra("cname", ad.cname);
                it.putExtra("sq_id", sqId);
                it.putExtra("md5", ad.md5);
                it.putExtra("sin", ad.sin);
                it.putExtra("rpt", ad.rpt);
                it.putExtra("appname", ad.appname);
                it.putExtra("appicon", ad.appicon);
                it.putExtra(ParserTags.clktype, ad.clktype);
                it.putExtra("logo", ad.logo);
                it.putExtra("icon", ad.icon);
                it.putExtra("title", ad.title);
                it.putExtra("txt", ad.txt);

                it.putExtra("starnum", ad.starnum);
                it.putExtra("stardes", ad.stardes);
                it.putExtra("isbox", ad.isbox);
                it.putExtra("maxdelaytime", ad.maxdelaytime);

                // An empty pt is not sent. A null pt throws here and falls to the outer catch,
                // which reports MANIFESTS_ERR.
                if(!ad.pt.isEmpty()){
                    it.putExtra("pt", ad.pt);
                }

                it.putExtra("lpic", ad.lpic);

                //隐藏广告标识
                it.putExtra("hidelogo", ad.hidelogo);

                //是否需要手势滑动
                it.putExtra("istouch", ad.istouch);




                // This flag is required when an activity is started from a context that is not an
                // Activity, such as an application context passed to init.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (video_topleft_logo != 0) {
                    // The drawable is converted to a byte array so it can travel as an Intent
                    // extra.
                    it.putExtra("video_topleft_logo", PicUtils.bitmap2Bytes(PicUtils.drawableToBitamp(context.getResources().getDrawable(video_topleft_logo))));
                }

                it.putExtra("playgame", ad.isplaygame);

                it.putExtra(ParserTags.words, ad.words);
                it.putExtra(ParserTags.ad_deeplink, ad.dplink);
                it.putExtra(ParserTags.issuona, ad.issuona);
                it.putExtra(ParserTags.ismute, ad.ismute);
                it.putExtra("isbtn", ad.isbtn);
                it.putExtra("btnid", ad.btnid);
                it.putExtra("logoid", ad.logoid);

                it.putExtra("btnsz", ad.btnsz);

                it.putExtra("dtimes", ad.dtimes);
                it.putExtra("hidedtip", ad.hidedtip);
                it.putExtra("noxy", ad.noxy);
                it.putExtra("isfxy", ad.isfxy);
                it.putExtra("delaytc", ad.delaytc);
                it.putExtra(ParserTags.ishn, ad.ishn);
                it.putExtra(ParserTags.isblur, ad.isblur);

                it.putExtra("act", ad.act);

                // The play time is keyed by the MD5 of vurl, the same name the cached file uses.
                // onResult later deletes cached files whose last play is older than vdeltm
                // seconds.
                ph.savaPlayVurlTime(MD5Util.getMD5(ad.vurl),
                        System.currentTimeMillis());

                context.startActivity(it);
                // Clearing the stored ad means each loaded ad can be played once; another play
                // needs a fresh load.
                ad = null;
                try {
                    adMap.remove(altavelAppid);
                    adIsReadyMap.remove(altavelAppid);
                } catch (Exception e) {
                }
            } else {
                if (videoAdListener != null) {
                    videoAdListener.onVideoAdFailed(ErrorCode.MANIFESTS_ERR.getCode());
                }
            }
            // Reached both after a launch and after MANIFESTS_ERR, and clears the global flag in
            // either case.
            isVideoReady = false;
        } catch (Exception e) {
            if (videoAdListener != null) {
                videoAdListener.onVideoAdFailed(ErrorCode.MANIFESTS_ERR.getCode());
            }
            isVideoReady = false;
        }
    }

    /**
     * Runs on the Looper of the thread that created the singleton, so download results reach the
     * listener there rather than on the pool thread. Both cases reset adViewState, which ends the
     * request that loadVideoAd started.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.MSG_LOAD_FINISH: // 视频缓存结束
                    adViewState = Default_State;
                    // msg.obj + "" turns a null u_appid into the text "null", which counts as
                    // non-empty and still notifies. Only an empty u_appid skips the callback, and
                    // the state is reset either way.
                    String appid = msg.obj + "";
                    if (!Utils.stringIsEmpty(appid)) {
                        if (videoAdListener != null) {
                            videoAdListener.onVideoAdReady();
                            // Auto-play uses altavelAppid, the last appId passed to a load or play
                            // call, not the appid carried in the message.
                            if (autoPlay) {
                                playVideoAd();
                            }
                        }
                    }
                    break;
                case Constants.MSG_LOAD_ERROR: // 视频缓存失败
                    adViewState = Default_State;
                    String appid2 = msg.obj + "";
                    if (!Utils.stringIsEmpty(appid2)) {
                        if (videoAdListener != null) {
                            videoAdListener.onVideoAdFailed("cache failed");
                        }
                    }
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage after this callback.
            return false;
        }
    });

    /**
     * 获得视频的时候的回调
     */
    @Override
    public void onResult(Object result) {
        // Only MSG_REQUES_AD is handled; other task ids do nothing.
        final TaskEntity taskEntity = (TaskEntity) result;
        switch (taskEntity.taskId) {
            case Constants.MSG_REQUES_AD: {
                final AdEntity adEntity = (AdEntity) taskEntity.outObject;
                // A res of 0 means an ad came back, and it goes to rule checking. Any other value
                // is reported using msg when that is present, and FOUND_AD_ERR otherwise.
                if (adEntity.res == 0) {
                    try {
                        if (ph != null) {
                            // noadnum and noadwait are stored for the "video" slot on both success
                            // and failure.
                            ph.savaNoadnum("video", adEntity.noadnum);
                            ph.savaNoadwait("video", adEntity.noadwait);

                            ph.saveOPENMDID(adEntity.openmdid);
                            ph.saveSDCARD(adEntity.issdcard != 0);
                        }
                        // startTime is taken and onVideoAdAdd fires before rule checks and
                        // caching, so a later failure callback can still follow.
                        if (videoAdListener != null) {
                            startTime = System.currentTimeMillis();
                            videoAdListener.onVideoAdAdd();
                        }
                    } catch (Throwable throwable) {
                    }
                    // 广告拦截判断
                    RuleManage.getInstance().Checking(context, adEntity,
                            new RuleCheckCallBack() {
                                @Override
                                public void adopt() {
                                    // Within onResult, this field is set only for requests without
                                    // a u_appid; keyed requests store the ad in adMap below.
                                    if (Utils.stringIsEmpty(taskEntity.u_appid)) {
                                        ad = adEntity;
                                    }

                                    try {
                                        if (!TextUtils.isEmpty(adEntity.dplink)) {
                                            Intent intent = new Intent(
                                                    Intent.ACTION_VIEW, Uri
                                                    .parse(adEntity.dplink));
                                            if (!Utils.deviceCanHandleIntent(
                                                    context, intent)) {
                                                // lpg与deplink不同时，才会兼容
                                                if (TextUtils.isEmpty(adEntity.lpg)
                                                        || adEntity.dplink
                                                        .equalsIgnoreCase(adEntity.lpg)) {
                                                    adViewState = Default_State;
                                                    if (videoAdListener != null) {
                                                        videoAdListener.onVideoAdFailed(ErrorCode.APP_NOT_FOUND
                                                                .getMessage());
                                                    }
                                                    LogUtil.d("drop it ");
                                                    return;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                    }

                                    // With no video URL, an ad with HTML is ready at once with no
                                    // download; without HTML it fails with the server's msg.
                                    if (Utils.stringIsEmpty(adEntity.vurl)) {
                                        if (!Utils.stringIsEmpty(adEntity.html)) {

                                            if (ph != null) {
                                                // Success resets this id's failure count and time,
                                                // while the failure paths increment vcont and stamp
                                                // vtime. vcont therefore counts failures since the
                                                // last success; for example, two failures followed
                                                // by a success leave 0.
                                                ph.saveVcont(altavelAppid, 0);
                                                ph.saveVtime(altavelAppid, "");

                                                ph.savaNoadnum("video", adEntity.noadnum);
                                                ph.savaNoadwait("video", adEntity.noadwait);

                                            }

                                            // A keyed HTML ad is marked ready in the maps without
                                            // a ready callback. An unkeyed one sets the static
                                            // flag and notifies at once.
                                            if (!Utils
                                                    .stringIsEmpty(taskEntity.u_appid)) {
                                                adMap.put(taskEntity.u_appid, adEntity);
                                                adIsReadyMap.put(taskEntity.u_appid,
                                                        true);
                                            } else {
                                                isVideoReady = true;
                                                if (videoAdListener != null) {
                                                    videoAdListener.onVideoAdReady();
                                                }
                                            }
                                        } else {
                                            if (videoAdListener != null) {
                                                videoAdListener
                                                        .onVideoAdFailed(adEntity.msg);
                                            }
                                            if (ph != null) {
                                                ph.saveVcont(
                                                        altavelAppid,
                                                        ph.getVcont(altavelAppid) + 1);
                                                ph.saveVtime(altavelAppid, Utils
                                                        .getDate("yyyy-M-d HH:mm:ss"));
                                            }

                                        }

                                        // Reset here because this branch starts no download that
                                        // would reset it later.
                                        adViewState = Default_State;
                                    } else {
                                        if (ph != null) {
                                            ph.saveVcont(altavelAppid, 0);
                                            ph.saveVtime(altavelAppid, "");

                                            ph.savaNoadnum("video", adEntity.noadnum);
                                            ph.savaNoadwait("video", adEntity.noadwait);
                                        }

                                        // The ad is stored now, but adIsReadyMap for this id stays
                                        // false until loadVideo reports.
                                        if (!Utils.stringIsEmpty(taskEntity.u_appid)) {
                                            adMap.put(taskEntity.u_appid, adEntity);
                                        }

                                        try {
                                            // Purges cached videos by comparing, for each stored
                                            // MD5, the seconds since its last play with vdeltm. A
                                            // never-played entry reads 0 elapsed seconds, so it is
                                            // kept for any non-negative vdeltm. One played 600 s
                                            // ago with vdeltm 300 is deleted from DL_PATH. Any
                                            // throw here is swallowed, and the download still
                                            // starts.
                                            String[] md5Array = ph
                                                    .getVurlMd5Array();
                                            if (md5Array != null) {
                                                for (String md5 : md5Array) {
                                                    long playedAt = ph
                                                            .getPlayVurlTime(md5);
                                                    long playDoneTime = (System
                                                            .currentTimeMillis() - playedAt) / 1000L;
                                                    if (playedAt == 0L)
                                                        playDoneTime = playedAt;
                                                    if (playDoneTime > adEntity.vdeltm) {
                                                        Utils.deleteFile(new File(
                                                                DownloadService.DL_PATH
                                                                        + md5));
                                                    }
                                                }
                                            }
                                            // The new video's MD5 is added to the stored list, so
                                            // the next response's purge covers it.
                                            ph.saveVurlMd5(MD5Util.getMD5(adEntity.vurl));

                                        } catch (Throwable e) {
                                        }

                                        // The icon is preloaded into the same DL_PATH directory.
                                        // adViewState stays Request_State until loadVideo's
                                        // message reaches mHandler.
                                        downLoadLogo(adEntity.icon);
                                        loadVideo(adEntity, taskEntity.u_appid);
                                    }
                                }

                                @Override
                                public void intercept(ErrorCode errorCode) {
                                    if (videoAdListener != null) {
                                        videoAdListener.onVideoAdFailed(errorCode
                                                .getCode());
                                    }
                                    adViewState = Default_State;
                                    if (ph != null) {
                                        ph.saveVcont(altavelAppid,
                                                ph.getVcont(altavelAppid) + 1);
                                        ph.saveVtime(altavelAppid, Utils
                                                .getDate("yyyy-M-d HH:mm:ss"));
                                    }
                                }
                            });
                } else {
                    if (videoAdListener != null) {
                        if (null != adEntity.msg && !adEntity.msg.isEmpty()) {
                            videoAdListener.onVideoAdFailed(adEntity.msg);
                        } else {
                            videoAdListener.onVideoAdFailed(ErrorCode.FOUND_AD_ERR.getCode());
                        }
                    }
                    adViewState = Default_State;
                    // This bookkeeping is guarded so an exception here cannot escape the callback.
                    try {
                        if (ph != null) {
                            ph.saveVcont(altavelAppid,
                                    ph.getVcont(altavelAppid) + 1);
                            ph.saveVtime(altavelAppid,
                                    Utils.getDate("yyyy-M-d HH:mm:ss"));
                            ph.savaNoadnum("video", adEntity.noadnum);
                            ph.savaNoadwait("video", adEntity.noadwait);
                        }
                    } catch (Throwable throwable) {
                    }

                }
                break;
            }
        }
    }

    /**
     * Downloads on the single pool thread. The result is written to the static flag and, for a
     * keyed request, to adIsReadyMap before mHandler is told, so a ready callback finds the map
     * already updated.
     */
    private void loadVideo(final AdEntity ad, final String u_appid) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // The cache file is named by the MD5 of vurl, and vmd5 is passed along with
                    // the URL.
                    isVideoReady = DownLoadUtil.downloadAd(context,
                            MD5Util.getMD5(ad.vurl), ad.vmd5, ad.vurl);
                    if (!Utils.stringIsEmpty(u_appid)) {
                        adIsReadyMap.put(u_appid, isVideoReady);
                    }
                    Message msg = mHandler.obtainMessage();
                    msg.obj = u_appid;
                    msg.what = isVideoReady ? Constants.MSG_LOAD_FINISH : Constants.MSG_LOAD_ERROR;
                    mHandler.sendMessage(msg); // 发送消息通知更新
                } catch (Exception e) {
                    isVideoReady = false;
                    if (!Utils.stringIsEmpty(u_appid)) {
                        adIsReadyMap.put(u_appid, isVideoReady);
                    }
                    Message msg = mHandler.obtainMessage();
                    msg.obj = u_appid;
                    msg.what = Constants.MSG_LOAD_ERROR;
                    mHandler.sendMessage(msg); // 发送消息通知更新
                }

            }
        };

        if (mThreadPool.getQueue().contains(task)) {
            return;
        }

        mThreadPool.execute(task);
    }


    /**
     * Points the shared image loader at DL_PATH with file caching on before preloading. Any
     * failure is ignored and does not affect readiness.
     */
    private void downLoadLogo(final String url){
        try{
            AsyncImageLoader.getInstance().init(context).setCache2File(true).setCachedDir(DownloadService.DL_PATH);
            AsyncImageLoader.getInstance().preLoadNextImage(url);
        }catch (Exception e){
        }
    }


    /**
     * Handles a network failure of the ad request: it reports the task's error message, releases
     * the request state, and updates this id's failure count and time. Other task ids are ignored.
     */
    @Override
    public void onError(Object result) {
        try {
            final TaskEntity taskEntity = (TaskEntity) result;
            switch (taskEntity.taskId) {
                case Constants.MSG_REQUES_AD: {
                    if (videoAdListener != null) {
                        videoAdListener.onVideoAdFailed(taskEntity.errorMsg.errorMessage);
                    }
                    adViewState = Default_State;
                    if (ph != null) {
                        ph.saveVcont(altavelAppid, ph.getVcont(altavelAppid) + 1);
                        ph.saveVtime(altavelAppid,
                                Utils.getDate("yyyy-M-d HH:mm:ss"));
                    }
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
