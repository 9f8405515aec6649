/*
 * Loads a batch of feed ads by chaining single-ad requests. initLoad, or load(listener) after
 * init, sets the shared state; the private load sends one request per pass, and onResult or
 * onError call load again until count reaches mFlnum. Each response that passes RuleManage's check
 * becomes a JMobFeedData with a MonitorView and, for the "fvideo" slot, a JMobVideoPlayer, and is
 * appended to ads. The listener then gets onSuccess with the collected list, or onFail with a code
 * or message when nothing was collected. Failure counts and times are kept through
 * PreferencesHelper.
 */
package com.calbetor.feed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.calbetor.builder.FeedSlot;
import com.calbetor.utils.LogUtil;
import com.calbetor.video.jmvideoplay.JMobVideoPlayer;
import com.calbetor.video.jmvideoplay.Jmvd;
import com.calbetor.widget.MonitorView;
import com.altavel.adsdk.AdManager;
import com.altavel.adsdk.basic.RuleManage;
import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.net.ErrorCode;
import com.altavel.adsdk.net.HttpUtil;
import com.altavel.adsdk.net.TaskEntity;
import com.altavel.adsdk.net.AltavelAdAPI;
import com.altavel.adsdk.parser.AdParser;
import com.altavel.adsdk.report.RuleCheckCallBack;
import com.altavel.adsdk.utils.PreferencesHelper;
import com.altavel.adsdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class LooadFeed implements TaskEntity.OnResultListener {
    private Context mContext;
    private String mAppId;
    private int mFlnum;// 一次间隙控制加载广告得个数
    private int count = 0;// 控制在一次间隙内循环加载次数
    private boolean mAuToPlay;
    private boolean mMute;
    /**
     * "fvideo" when the slot type says so, otherwise "feed"; it goes into each request and keys
     * the no-ad limits saved in preferences.
     */
    private String slotid;
    /**
     * Created on the first response and cleared in place by loadAgain and load(listener), so the
     * list handed to onSuccess is the same object a later reload empties.
     */
    private ArrayList<JMobFeedAd> ads;
    private LooadFeedListener mLooadFeedListener;
    /**
     * Default image size sent with each request; only positive values from the slot replace it.
     */
    private int mWidth = 300;
    private int mHeight = 300;
    /**
     * Null until a rule check in init or initLoad passes; every use below checks for null, so
     * persistence is skipped without it.
     */
    private PreferencesHelper ph;


    /**
     * 接口，此方法不申请广告（），只赋值
     *
     * @param slot
     */
    public void init(FeedSlot slot) {
        try {
            // An invalid slot returns silently with no listener call, unlike initLoad.
            if (slot == null || Utils.stringIsEmpty(slot.getAppId()) || slot.getContext() == null) {
                return;
            }
            if (count < 0) {
                count = 0;
            }

            // Only the exact type "fvideo" selects the video slot and resets the request counter;
            // any other type, including null or empty, falls back to "feed" and keeps count.
            if (!Utils.stringIsEmpty(slot.getSlotType()) &&
                    slot.getSlotType().equals("fvideo")) {
                slotid = slot.getSlotType();
                count = 0;
            } else {
                slotid = "feed";
            }

            // This check always uses the "feed" key, even for "fvideo". If it refuses, nothing is
            // stored, so a later load(listener) works with whatever values an earlier call left.
            if (RuleManage.getInstance().isSend(slot.getContext().getApplicationContext(), "feed", slot.getAppId())) {
                mContext = slot.getContext();
                mAppId = slot.getAppId();
                // Number of ads wanted; zero or less makes load refuse at once with "request num
                // limit".
                mFlnum = slot.getCount();
                if (slot.getAdImageWidth() > 0) {
                    mWidth = slot.getAdImageWidth();
                }
                if (slot.getAdImageHeight() > 0) {
                    mHeight = slot.getAdImageHeight();
                }
                mAuToPlay = slot.getAuToPlay();
                mMute = slot.getMute();
                AdManager.getInstance().initAdManager(mContext, mAppId);
                ph = PreferencesHelper.getInstance(mContext);
            }
        } catch (Throwable e) {
            LogUtil.e(e.toString());
            // init takes no listener, so only one stored by an earlier initLoad or load(listener)
            // hears this failure.
            if (mLooadFeedListener != null) {
                mLooadFeedListener.onFail(e.getMessage());
            }
        }
    }

    /**
     * 接口，赋值后申请广告
     *
     * @param slot
     * @param listener
     */
    public void initLoad(FeedSlot slot, LooadFeedListener listener) {
        try {
            // Without a listener the call returns before storing anything.
            if (listener == null) {
                return;
            }
            // Stored before validation so the failures below and every later callback reach it.
            mLooadFeedListener = listener;
            if (slot == null) {
                listener.onFail("feedSlot is null.");
                return;
            }
            if (Utils.stringIsEmpty(slot.getAppId())) {
                listener.onFail(ErrorCode.APPID_ERRO.getMessage());
                return;
            }
            if (slot.getContext() == null) {
                listener.onFail("context is null.");
                return;
            }
            if (count < 0) {
                count = 0;
            }

            if (!Utils.stringIsEmpty(slot.getSlotType()) &&
                    slot.getSlotType().equals("fvideo")) {
                slotid = slot.getSlotType();
                count = 0;
            } else {
                slotid = "feed";
            }

            // Unlike init, the slot values are stored before the rule check, so they stay even
            // when it refuses.
            mContext = slot.getContext();
            mAppId = slot.getAppId();
            mFlnum = slot.getCount();
            if (slot.getAdImageWidth() > 0) {
                mWidth = slot.getAdImageWidth();
            }
            if (slot.getAdImageHeight() > 0) {
                mHeight = slot.getAdImageHeight();
            }
            // A refusal reports the code of NOT_SEND_REQUEST_ONEHOUS_LIMIT, while the app id
            // failure above reports a message.
            if (!RuleManage.getInstance().isSend(mContext, "feed", mAppId)) {
                if (mLooadFeedListener != null) {
                    mLooadFeedListener.onFail(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
                }
                return;
            } else {
                mAuToPlay = slot.getAuToPlay();
                mMute = slot.getMute();
                AdManager.getInstance().initAdManager(mContext, mAppId);
                ph = PreferencesHelper.getInstance(mContext);
            }

            // ads is not cleared here, and count is reset only for "fvideo", so a repeat initLoad
            // on a "feed" slot continues from the count and list the previous chain left.
            load();
        } catch (Throwable e) {
            LogUtil.e(e.toString());
            if (mLooadFeedListener != null) {
                mLooadFeedListener.onFail(e.getMessage());
            }
        }
    }

    /**
     * Sends one request if the config, count and rate checks pass. Each refusal reports to the
     * listener and ends the chain; a rate-limit refusal in the middle of a chain delivers the ads
     * already collected. Exceptions are swallowed with no callback.
     */
    private void load() {
        try {
            // A non-empty string is a refusal reason passed to onFail as is; an empty one lets the
            // request go on.
            String noforString = RuleManage.getInstance().configRight(mContext, mAppId, RuleManage.O_ARR);
            if (!Utils.stringIsEmpty(noforString)) {
                if (mLooadFeedListener != null) {
                    mLooadFeedListener.onFail(noforString);
                }
                return;
            }

            // count is the number of requests already sent in this chain, not ads received. The
            // callbacks call load only while count < mFlnum, so this check stops a start with
            // mFlnum of zero or less, or a count left over from an earlier chain.
            if (count >= mFlnum) {
                if (mLooadFeedListener != null) {
                    mLooadFeedListener.onFail("request num limit");
                }
                return;
            }

            // Uses slotid, so the video slot is checked under its own key, whereas init and
            // initLoad always check "feed".
            if (!RuleManage.getInstance().isSend(mContext, slotid, mAppId)) {
                if (mLooadFeedListener != null) {
                    if (ads != null && !ads.isEmpty()) {
                        mLooadFeedListener.onSuccess(ads);
                    } else {
                        mLooadFeedListener.onFail(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
                    }
                }
                return;
            }
            String params = HttpUtil.createPostParams(mContext, mAppId, slotid, 1, mWidth, mHeight);
            // Task id 259 is what onResult and onError look for to pick out this response; this
            // object receives the callbacks.
            HttpUtil.AddTaskToQueueHead(AltavelAdAPI.getInstance().getXUrl(), params, 259, new AdParser(), this);
            // Raised only once the request has been queued without an exception.
            ++count;
        } catch (Throwable e) {

        }
    }

    /**
     * 再次开启加载广告，适用与adapter需更新feed广告情况
     */
    public void loadAgain() {
        // Starts a fresh chain with the current listener and settings; clearing ads in place also
        // empties any list handed to onSuccess earlier.
        count = 0;
        if (ads != null) {
            ads.clear();
        }
        load();
    }

    /**
     * Same as loadAgain but first replaces the listener; it relies on init or initLoad having
     * stored the context, app id and wanted count.
     */
    public void load(LooadFeedListener listener) {
        mLooadFeedListener = listener;
        count = 0;
        if (ads != null) {
            ads.clear();
        }
        load();
    }

    @Override
    public void onResult(Object o) {
        try {
            // When count is above mFlnum, for example after a response set a smaller flnum,
            // counting restarts at zero and the chain may go on for up to mFlnum more requests.
            if (count > mFlnum) {
                count = 0;
            }
            if (ads == null) {
                ads = new ArrayList<>();
            }
            TaskEntity taskentity = (TaskEntity) o;
            // Responses for any other task id are ignored.
            if (taskentity.taskId == 259) {
                final AdEntity adEntity = (AdEntity) taskentity.outObject;

                // res of zero takes the ad path; any other value is handled as no ad in the else
                // branch.
                if (adEntity.res == 0) {
                    try {
                        // The server's no-ad limits for this slot and the two device flags are
                        // saved before the rule check, whatever its outcome.
                        if (ph != null) {
                            ph.savaNoadnum(slotid, adEntity.noadnum);
                            ph.savaNoadwait(slotid, adEntity.noadwait);
                            ph.saveOPENMDID(adEntity.openmdid);
                            ph.saveSDCARD(adEntity.issdcard != 0);
                        }
                    } catch (Throwable e) {
                    }

                    RuleManage.getInstance().Checking(mContext, adEntity, new RuleCheckCallBack() {
                        @Override
                        public void intercept(ErrorCode e) {
                            // A refused ad still used up a request: the chain goes on while count
                            // < mFlnum, otherwise the ads gathered so far are delivered or, with
                            // none, the refusal's code.
                            if (count < mFlnum) {
                                load();
                            } else if (mLooadFeedListener != null) {
                                if (ads != null && !ads.isEmpty()) {
                                    mLooadFeedListener.onSuccess(ads);
                                } else {
                                    mLooadFeedListener.onFail(e.getCode());
                                }
                            }
                            // Each refusal adds one to the app's failure counter and stamps the
                            // time, after the listener has been called; adopt resets both.
                            if (ph != null) {
                                ph.saveNcont(mAppId, ph.getNcont(mAppId) + 1);
                                ph.saveNtime(mAppId, Utils.getDate("yyyy-M-d HH:mm:ss"));
                            }
                        }

                        @Override
                        public void adopt() {
                            try {
                                LogUtil.d(adEntity.dplink);
                                if (!TextUtils.isEmpty(adEntity.dplink)) {
                                    Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adEntity.dplink));
                                    // Drops the ad only when nothing handles the deep link and
                                    // there is no separate landing page. Like intercept, the chain
                                    // goes on while count is below mFlnum.
                                    if (!Utils.deviceCanHandleIntent(mContext, deeplinkIntent) && (TextUtils.isEmpty(adEntity.lpg) || adEntity.dplink.equalsIgnoreCase(adEntity.lpg))) {
                                        if (count < mFlnum) {
                                            load();
                                        } else if (mLooadFeedListener != null) {
                                            // ads cannot be null here, since onResult created it
                                            // before Checking.
                                            if (!ads.isEmpty()) {
                                                mLooadFeedListener.onSuccess(ads);
                                            } else {
                                                mLooadFeedListener.onFail(ErrorCode.APP_NOT_FOUND.getCode());
                                            }
                                        }
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.e(e.toString());
                            }
                            // Empty title or text from the response leave those fields null.
                            JMobFeedData feedData = new JMobFeedData();
                            if (!Utils.stringIsEmpty(adEntity.title)) {
                                feedData.setTitle(adEntity.title);
                            }
                            if (!Utils.stringIsEmpty(adEntity.txt)) {
                                feedData.setDescription(adEntity.txt);
                            }
                            // act 2 marks an app ad; only then are lpg and pkg copied as download
                            // link and package name, while the icon is copied for every ad.
                            feedData.setApp(adEntity.act == 2);
                            AppInfoData appInfoData = new AppInfoData();
                            if (!TextUtils.isEmpty(adEntity.icon)) {
                                appInfoData.iconUrl = adEntity.icon;
                                feedData.setIconUrl(adEntity.icon);
                            }
                            if (adEntity.act == 2 && !TextUtils.isEmpty(adEntity.lpg)) {
                                appInfoData.downloadUrl = adEntity.lpg;
                                if (!TextUtils.isEmpty(adEntity.pkg)) {
                                    appInfoData.pkgName = adEntity.pkg;
                                }
                            }
                            feedData.setAppInfoData(appInfoData);

                            // Collects up to three links in the order img, img2, img3, skipping
                            // empty ones. One link sets FEED_TYPE_DEFAULT, two or three set
                            // FEED_TYPE_GROUP, and none leaves type at 0; getAdType later
                            // recomputes it from the list and the player.
                            ArrayList<String> urls = new ArrayList<>();
                            if (!Utils.stringIsEmpty(adEntity.img)) {
                                urls.add(adEntity.img);
                            }
                            if (!Utils.stringIsEmpty(adEntity.img2)) {
                                urls.add(adEntity.img2);
                            }
                            if (!Utils.stringIsEmpty(adEntity.img3)) {
                                urls.add(adEntity.img3);
                            }
                            if (urls.size() == 1) {
                                feedData.setType(JMobFeedAd.FEED_TYPE_DEFAULT);
                            }
                            if (urls.size() > 1) {
                                feedData.setType(JMobFeedAd.FEED_TYPE_GROUP);
                            }
                            feedData.setImageUrls(urls);
                            // The view carries both the raw response and the built ad, and is what
                            // getAdView hands to callers.
                            MonitorView emptyView = new MonitorView(mContext);
                            emptyView.setClickable(true);
                            emptyView.setAdEntity(adEntity);
                            emptyView.setJMobFeedAd(feedData);
                            feedData.setEmptyView(emptyView);

                            // The choice rests on slotid, not on the response, so every ad in a
                            // video chain gets a player; FEED_TYPE_VIDEO here matches what
                            // getAdType derives from a non-null player.
                            if (slotid.equals("fvideo")) {//视频广告添加播放器
                                JMobVideoPlayer jMobVideoPlayer = new JMobVideoPlayer(mContext);
                                jMobVideoPlayer.setAutoPlay(mAuToPlay);
                                jMobVideoPlayer.setMute(mMute);
                                jMobVideoPlayer.setAdEntity(adEntity, feedData, Jmvd.SCREEN_WINDOW_LIST);
                                feedData.setJMobVideoPlayer(jMobVideoPlayer);
                                feedData.setType(JMobFeedAd.FEED_TYPE_VIDEO);
                            }

                            ads.add(feedData);

                            // A positive flnum replaces the wanted count for the rest of the
                            // chain: with count 1 and flnum 3, two more requests follow before
                            // onSuccess.
                            if (adEntity.flnum > 0) {
                                mFlnum = adEntity.flnum;
                            }
                            // onSuccess receives the live list, and it is called before the
                            // preference writes below.
                            if (count < mFlnum) {
                                load();
                            } else if (mLooadFeedListener != null) {
                                mLooadFeedListener.onSuccess(ads);
                            }
                            // A built ad resets the app's failure counter and time, and saves this
                            // slot's no-ad limits again.
                            if (ph != null) {
                                ph.saveNcont(mAppId, 0);
                                ph.saveNtime(mAppId, "");
                                ph.savaNoadnum(slotid, adEntity.noadnum);
                                ph.savaNoadwait(slotid, adEntity.noadwait);
                            }
                        }
                    });
                } else {
                    // With none collected, onFail gets the server's msg when it is non-empty,
                    // otherwise the FOUND_AD_ERR code.
                    if (count < mFlnum) {
                        load();
                    } else if (mLooadFeedListener != null) {
                        if (!ads.isEmpty()) {
                            mLooadFeedListener.onSuccess(ads);
                        } else {
                            if (null != adEntity.msg && !adEntity.msg.isEmpty()) {
                                mLooadFeedListener.onFail(adEntity.msg);
                            } else {
                                mLooadFeedListener.onFail(ErrorCode.FOUND_AD_ERR.getCode());
                            }
                        }
                    }
                    try {
                        // A no-ad response counts as a failure, the same as a refusal in
                        // intercept.
                        if (ph != null) {
                            ph.saveNcont(mAppId, ph.getNcont(mAppId) + 1);
                            ph.saveNtime(mAppId, Utils.getDate("yyyy-M-d HH:mm:ss"));
                            //无广告要控制
                            ph.savaNoadnum(slotid, adEntity.noadnum);
                            ph.savaNoadwait(slotid, adEntity.noadwait);
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onError(Object o) {
        try {
            TaskEntity taskentity = (TaskEntity) o;
            if (taskentity.taskId == 259) {
                if (ph != null) {
                    // A failed request is counted as a failure before the chain decides whether to
                    // go on.
                    ph.saveNcont(mAppId, ph.getNcont(mAppId) + 1);
                    ph.saveNtime(mAppId, Utils.getDate("yyyy-M-d HH:mm:ss"));
                }
                // A failed request still counts toward mFlnum: with mFlnum 2 and two errors in a
                // row, the listener gets onFail after the second.
                if (count < mFlnum) {
                    load();
                } else if (mLooadFeedListener != null) {
                    if (ads != null && !ads.isEmpty()) {
                        mLooadFeedListener.onSuccess(ads);
                    } else {
                        // An empty error message is replaced by "no ad data" on the task entity
                        // itself before being passed on.
                        if (Utils.stringIsEmpty(taskentity.errorMsg.errorMessage)) {
                            taskentity.errorMsg.errorMessage = "no ad data";
                        }

                        mLooadFeedListener.onFail(taskentity.errorMsg.errorMessage);
                    }
                }
            }
        } catch (Throwable e) {

        }
    }

    /**
     * onSuccess gets the shared ads list; onFail's single String carries either an ErrorCode code,
     * an ErrorCode message, a server text or an exception message.
     */
    public interface LooadFeedListener {
        void onSuccess(List<JMobFeedAd> ads);

        void onFail(String errorCode);
    }
}
