/*
 * Runs one interstitial ad from request to display. loadInterstitialAd passes a series of checks
 * and then queues an HTTP request, whose result comes back through onResult or onError. An
 * accepted response has its HTML patched for close time and logo and loaded into a WZAdWebView,
 * and AdViewCallback marks the ad ready when that page finishes. The show methods wrap the web
 * view in an AdActivityContentWrapper, which sizes it from orientation and screen metrics, start
 * InterstitialAdActivity with extras, send an impression report and notify a listener. adViewState
 * and isLoaded are shared by all these paths: Request_State blocks new loads until a result, an
 * error or a page finish sets Default_State again.
 */
package com.altavel.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.calbetor.utils.LogUtil;
import com.altavel.adsdk.basic.RuleManage;
import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.net.ErrorCode;
import com.altavel.adsdk.net.HttpUtil;
import com.altavel.adsdk.net.TaskEntity;
import com.altavel.adsdk.net.AltavelAdAPI;
import com.altavel.adsdk.parser.AdParser;
import com.altavel.adsdk.report.ReportRule;
import com.altavel.adsdk.report.RuleCheckCallBack;
import com.altavel.adsdk.utils.HtmlUtil;
import com.altavel.adsdk.utils.NetworkUtil;
import com.altavel.adsdk.utils.PicUtils;
import com.altavel.adsdk.utils.PreferencesHelper;
import com.altavel.adsdk.utils.ScreenUtil;
import com.altavel.adsdk.utils.Utils;
import com.altavel.adsdk.webview.AdWebClient;
import com.altavel.adsdk.webview.WZAdWebView;
import com.altavel.adsdk.webview.WZAdWebViewCallback;

// 插屏广告
public class InterstitialAd implements TaskEntity.OnResultListener {

    /**
     * Size_NA means no size has been chosen yet, so init can replace it. The chosen size's width
     * and height feed the request parameters and every layout computation below.
     */
    private int adSize = AdSize.Size_NA;
    /**
     * Holds the last ad accepted in adopt or passed to a show overload. The no-argument
     * showInterstitialAd reads its adw/adh, isfxy and imp list, and passes it to the download
     * record.
     */
    private AdEntity adEntity;
    /**
     * Default_State lets a new request start. It is also the value adViewState holds as an int
     * field before any request.
     */
    private static final int Default_State = 0;
    /**
     * Set just before a request is queued. While it holds, loadInterstitialAd fails with
     * REQUEST_STATE_LIMIT and the no-argument showInterstitialAd returns without a callback.
     */
    private static final int Request_State = 1;
    private int adViewState;
    /**
     * The single web view shared by load and show. adopt and each show overload replace it, each
     * wrapper's getContentView returns it, and most stopContent paths destroy it and set it to
     * null.
     */
    private WZAdWebView frontWebView;
    /**
     * Created only when init finds a network. adopt and the two protected show overloads reuse it,
     * so their page loads report through AdViewCallback.
     */
    private AdWebClient adWebClient;
    /**
     * True only from AdViewCallback's page finish until a show or the next accepted load sets it
     * false again.
     */
    private boolean isLoaded;
    private InterstitialAdListener interstitialAdListener;
    private InterstitialAdStateListener interstitialAdStateListener;
    private Context context;
    private String altavelAppid;
    private PreferencesHelper ph;
    private AdActivityContentWrapper wrapper;
    /**
     * Static, so it is shared by every instance. The code here only clears it in stopContent and
     * never calls it.
     */
    public static InterstitialAdListener interstitialAdCloseListener;
    /**
     * A value of 0 means no logo. Any other resource id is drawn to a bitmap and passed as bytes
     * under "video_topleft_logo".
     */
    private int drawable_vide_topleft_logo = 0; // 视频插屏左上角图片
    /**
     * The default of -1 is passed as it is to HtmlUtil.changeCloseTime.
     */
    private int closeTiem = -1; // 视频插屏关闭按钮出现时间
    private String adLogo; // 广告logo
    /**
     * Stays -1 until Utils.insertDownloadRecord returns. It is passed to the activity as "sq_id",
     * and it keeps its previous value if the insert throws.
     */
    private long sqId = -1;

    /**
     * Pixels taken off the screen side in the layouts that call getMargin. Those layouts read it
     * when the activity asks for layout params, not when the wrapper is built.
     */
    private int margin = 55;

    private int getMargin() {
        return margin;
    }

    /**
     * Because getMargin is read lazily, a new value applies to the next layout query, even for a
     * wrapper that already exists.
     */
    public void setMargin(int margin) {
        this.margin = margin;
    }


    /**
     * Skips init, so context, ph, adWebClient and altavelAppid stay null in this instance.
     */
    public InterstitialAd() {

    }

    public InterstitialAd(Context context, String opID) {
        init(context, opID, null);
    }

    public InterstitialAd(Context context, String opID,
                          InterstitialAdStateListener interstitialAdStateListener) {
        init(context, opID, interstitialAdStateListener);
    }

    /**
     * The order matters. Context, listener and preferences are stored first, so they exist even
     * when the offline check returns early. The size is also picked before the network check, so
     * it is set in both cases.
     */
    private void init(Context context, String opID,
                      InterstitialAdStateListener interstitialAdStateListener) {

        this.context = context;
        this.interstitialAdStateListener = interstitialAdStateListener;
        ph = PreferencesHelper.getInstance(context);
        // Size_NA marks an unset size, so a size chosen once is kept.
        if (adSize == AdSize.Size_NA) {
            // A size chosen earlier is never replaced, because init runs from the constructors
            // only.
            adSize = AdSize.getFixInterstitial();
        }

        // When offline, init stops here, leaving altavelAppid and adWebClient unset for this
        // instance.
        if (!NetworkUtil.getInstance(context).isConnected()) {
            if (interstitialAdListener != null) {
                // interstitialAdListener can only be set after construction, so this branch only
                // runs when the field was already assigned.
                interstitialAdListener.onInterstitialAdFailed("Network Error");
            }
            return;
        }

        // Spaces are removed and the result is lowercased, so " My App " becomes "myapp". opID
        // must be non-null.
        altavelAppid = opID.replace(" ", "").toLowerCase();
        // 初始化设置各项参数
        AdManager.getInstance().initAdManager(context, altavelAppid);

        adWebClient = new AdWebClient(context);
        // This callback is what later sets isLoaded and fires onInterstitialAdReady for pages
        // loaded through adWebClient.
        adWebClient.callback = new AdViewCallback();

        // 删除下载文件
        Utils.DeleteDownLoadContentFileByTimeInterval(context);

    }


    /**
     * 返回广告条是否准备好
     */
    public boolean isInterstitialAdReady() {
        // Becomes true asynchronously, only after the ad's HTML has finished loading in the web
        // view.
        return isLoaded;
    }

    /**
     * 设置插屏处理，如果想接收消息，必须实现此接口。
     */
    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        // Set this before loadInterstitialAd to receive failures. adopt and the
        // no-argument-activity overload also hand it to the web view.
        this.interstitialAdListener = interstitialAdListener;
    }

    /**
     * 设置插屏关闭按钮变大
     */
    public void setCLoseBtnBig() {
        // Writes a global constant, so it affects every instance, not just this one.
        Constants.CLOSE_BUTTON = 38;
    }

    /**
     * 设置视频插屏左上角logo
     */
    public void setTopLeftLogo(int drawable_vide_topleft_logo) {
        // Read when the extras bundle is built in each show path, so it can be changed any time
        // before showing.
        this.drawable_vide_topleft_logo = drawable_vide_topleft_logo;
    }


    /**
     * 设置插屏关闭按钮显示时间
     */
    public void setCloseTiem(int closeTiem) {
        // Applied when the HTML is patched, which happens in adopt and in each show overload. A
        // change after loading only affects the next load.
        this.closeTiem = closeTiem;
    }


    /**
     * 设置广告logo控制
     */
    public void setAdLogo(String logo) {
        // Used like closeTiem: it is applied to the HTML through HtmlUtil.changeAdLogo at load
        // time.
        this.adLogo = logo;
    }

    /**
     * 加载广告，显示前需要准备就绪。
     */
    public void loadInterstitialAd() {

        // The checks run in a fixed order: config rule, network, global time gap, pending request,
        // send rule. Each failing check reports one code and returns without touching adViewState
        // or the timestamp.
        try {

            // A non-empty message from RuleManage means the config forbids this request, and that
            // message is passed to the listener as it is.
            String msg = RuleManage.getInstance().configRight(context, altavelAppid, RuleManage.A_ARR);
            if (!Utils.stringIsEmpty(msg)) {
                if (interstitialAdListener != null)
                    interstitialAdListener.onInterstitialAdFailed(msg);
                return;
            }

            // 判定网络环境
            if (!NetworkUtil.getInstance(context).isConnected()) {
                if (interstitialAdListener != null) {
                    interstitialAdListener.onInterstitialAdFailed("Network Error");
                }
                return;
            }

            // interstLastUpdate is static, so the gap is shared by all instances. Math.abs makes a
            // stamp in the future also block. For a gap of G ms, a call 2000 ms after the last
            // request fails whenever G is above 2000.
            if (Math.abs(AdManager.interstLastUpdate - System.currentTimeMillis()) < Constants.GAP) {
                if (interstitialAdListener != null) {
                    interstitialAdListener.onInterstitialAdFailed(ErrorCode.APP_FREQUENCY_LIMIT.getCode());
                }
                return;
            }

            // Checked after the time gap, so a second call made soon after the first normally
            // reports APP_FREQUENCY_LIMIT rather than REQUEST_STATE_LIMIT.
            if (this.adViewState == InterstitialAd.Request_State) {

                if (interstitialAdListener != null) {
                    interstitialAdListener.onInterstitialAdFailed(ErrorCode.REQUEST_STATE_LIMIT.getCode());
                }
                return;
            }
            // 判断 是否符合广告请求规则
            if (!RuleManage.getInstance().isSend(context, "interst", altavelAppid)) {
                if (interstitialAdListener != null) {
                    interstitialAdListener
                            .onInterstitialAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT
                                    .getCode());
                }
                return;
            }


            // The stamp is set only once every check has passed, so a rejected call does not
            // restart the gap.
            AdManager.interstLastUpdate = System.currentTimeMillis();

            // Clears readiness from any earlier ad and marks the request as pending before it is
            // queued, so a result cannot arrive first and be overwritten.
            this.isLoaded = false;
            this.adViewState = InterstitialAd.Request_State;

            // The request is for one ad of type "interst", sized to the width and height of
            // adSize.
            String params = HttpUtil.createPostParams(context, altavelAppid, "interst",
                    1, AdSize.getAdWidth(this.adSize), AdSize.getAdHeight(this.adSize));
            // The task id must match the checks in onResult and onError, or the result is
            // silently ignored.
            HttpUtil.AddTaskToQueueHead(AltavelAdAPI.getInstance().getXUrl(), params,
                    Constants.MSG_REQUES_AD, new AdParser(), this);

        } catch (Throwable e) {
            e.printStackTrace();
            // Resets the state so a failure here does not block later loads. interstLastUpdate
            // stays stamped if the failure came after it was set.
            this.adViewState = InterstitialAd.Default_State;
            if (interstitialAdListener != null) {
                interstitialAdListener.onInterstitialAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
            }
        }

    }


    /**
     * 显示 广告，在onInterstitialAdReady 之后调用
     */
    public void showInterstitialAd(Activity activity) {

        // A show requested while a load is pending is dropped, and no callback is made.
        if (this.adViewState == InterstitialAd.Request_State) {
            return;
        }

        // This wrapper takes frontWebView and adEntity from the last accepted load. It does not
        // create a new view.
        wrapper = new AdActivityContentWrapper() {

            @Override
            public void done() {
            }

            @Override
            public View getContentView(Activity activity) {
                return frontWebView;
            }

            @Override
            public ViewGroup.LayoutParams getContentLayoutParams() {
                // In landscape the shorter screen side, less the margin, is used as the ad's
                // width. Example: on a 1920×1080 screen with margin 55 and an ad size of 600×500,
                // scale = 1025/600 ≈ 1.7083, which gives 1025×854.
                try {
                    Configuration mConfiguration = context.getResources()
                            .getConfiguration(); //获取设置的配置信息
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    int ori = mConfiguration.orientation;
                    float density = context.getResources().getDisplayMetrics().density;
                    if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                        int contentWidth, contentHeight;
                        float scale; // 缩放比

                        if (dm.widthPixels >= dm.heightPixels) {
                            // 根据屏幕高度计算缩放比，再设置对应宽高
                            scale = (float) (dm.heightPixels - getMargin())
                                    / (float) (AdSize.getAdWidth(adSize));

                            contentWidth = dm.heightPixels - getMargin();
                            contentHeight = (int) (AdSize.getAdHeight(adSize) * scale);

                        } else {

                            scale = (float) (dm.widthPixels - getMargin())
                                    / (float) (AdSize.getAdWidth(adSize));

                            contentWidth = dm.widthPixels - getMargin();
                            contentHeight = (int) (AdSize.getAdHeight(adSize) * scale);
                        }


                        // Server sizes are scaled by the same factor and reduced by the margin,
                        // and are used only when the height fits the screen. Example: 640×360 at
                        // 1.7083 gives 1093×615, then 1038×560, and 560 < 1080 keeps it.
                        if(adEntity.adw > 0 && adEntity.adh > 0) {

                            int width = (int) (adEntity.adw * scale);
                            int height = (int) (adEntity.adh * scale);

                            width -= getMargin();
                            height -= getMargin();

                            if(height < dm.heightPixels) {

                                contentWidth = width;
                                contentHeight = height;
                            }
                        }

                        return new FrameLayout.LayoutParams(contentWidth, contentHeight, Gravity.CENTER);
                    } else if (ori == Configuration.ORIENTATION_PORTRAIT) {

                        // In portrait the ad size is treated as dp and multiplied by density.
                        // Example: 600×500 at density 3 gives 1800×1500. That is wider than a 1080
                        // screen, so it is rescaled to (1080−10)/600 ≈ 1.7833, giving 1070×891.
                        int contentWidth = (int) (AdSize.getAdWidth(adSize) * density);
                        int contentHeight = (int) (AdSize.getAdHeight(adSize) * density);

                        if (contentWidth > dm.widthPixels) {
                            // 根据屏幕宽度重新计算缩放比，再设置对应宽高
                            density = (float) (dm.widthPixels - 10)
                                    / (float) (AdSize.getAdWidth(adSize));

                            contentWidth = dm.widthPixels - 10;
                            contentHeight = (int) (AdSize.getAdHeight(adSize) * density);
                        }

                        // The server size is scaled by the final density or rescale factor and
                        // reduced by the margin. It is kept only when its width is less than the
                        // screen width.
                        if(adEntity.adw > 0 && adEntity.adh > 0) {

                            int width = (int) (adEntity.adw * density);
                            int height = (int) (adEntity.adh * density);

                            width -= getMargin();
                            height -= getMargin();

                            if(width < dm.widthPixels) {
                                contentWidth = width;
                                contentHeight = height;
                            }

                        }

                        return new FrameLayout.LayoutParams(contentWidth, contentHeight,
                                Gravity.CENTER);
                    }
                } catch (Exception e) {
                }
                // Reached for an undefined or square orientation, or after any exception in the
                // sizing code, which is swallowed.
                return super.getContentLayoutParams();
            }

            @Override
            public void stopContent() {
                // Both the close callback and the web-view teardown here depend on
                // interstitialAdListener being set.
                super.stopContent();
                if (interstitialAdListener != null) {
                    interstitialAdListener.onInterstitialAdClose();
                    try {
                        if (null != interstitialAdCloseListener) {
                            interstitialAdCloseListener = null;
                        }
                        if (null != frontWebView) {
                            frontWebView.removeAllViews();
                            frontWebView.destroy();
                            frontWebView = null;
                        }
                    } catch (Throwable e) {
                    }

                }
            }
        };
        try {
            try {
                // A failed insert is ignored, so sq_id below may carry the record id of an earlier
                // show, or -1.
                sqId = Utils.insertDownloadRecord(context, adEntity);
            } catch (Throwable t) {
            }

            Bundle extras = new Bundle();
            if (drawable_vide_topleft_logo != 0) {
                extras.putByteArray("video_topleft_logo", PicUtils.bitmap2Bytes(PicUtils
                        .drawableToBitamp(context.getResources().getDrawable(drawable_vide_topleft_logo))));
            }
            extras.putLong("sq_id", sqId);

            // If starting the activity throws, the outer catch skips the impression report, the
            // isLoaded reset and onInterstitialAdShow.
            InterstitialAdActivity.startActivity(activity, wrapper, extras);


            // The impression report is built from the ad's imp list and isfxy flag, with type id
            // 523.
            new ReportRule.Builder()
                    .setIsfxy(adEntity.isfxy)
                    .arrayList(adEntity.imp)
                    .sendTypeId(523)
                    .build()
                    .sendReportTrack();

            // Showing uses up the ad, so isInterstitialAdReady stays false until another page
            // finishes loading.
            this.isLoaded = false;

            if (this.interstitialAdListener != null) {
                this.interstitialAdListener.onInterstitialAdShow();
            }
        } catch (Throwable t) {
        }

    }

    /**
     * Builds a new web view for the given ad and starts the activity right away, without waiting
     * for the page to finish loading. adWebClient's callback still fires when it does finish.
     */
    protected void showInterstitialAd(Activity activity, final AdEntity ad) {

        String html = ad.html;
        frontWebView = new WZAdWebView(context);
        frontWebView.setAd(ad);
        frontWebView.getSettings().setSupportZoom(false);
        frontWebView.setBackgroundColor(Color.TRANSPARENT);
        frontWebView.setWebViewClient(adWebClient);
        frontWebView.setInterstitialAdListener(interstitialAdListener);
        frontWebView.setWebClick(adWebClient.callback);
        adWebClient.setAdEntity(ad);

        // 更改html icon 、关闭按钮时间
        html = HtmlUtil.changeCloseTime(closeTiem, html);
        html = HtmlUtil.changeAdLogo(adLogo, html);

        // The patched HTML is loaded with an empty base URL and no history URL.
        frontWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        adEntity = ad;

        wrapper = new AdActivityContentWrapper() {

            @Override
            public void done() {
            }

            @Override
            public View getContentView(Activity activity) {
                return frontWebView;
            }

            @Override
            public ViewGroup.LayoutParams getContentLayoutParams() {
                try {
                    Configuration configuration = context.getResources().getConfiguration();
                    // 获取屏幕方向
                    int orientation = configuration.orientation;

                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // 横屏
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        int w = dm.widthPixels;
                        int h = dm.heightPixels;
                        int contentWidth, contentHeight;

                        float scale; // 缩放比

                        if (w >= h) {
                            // 根据屏幕高度计算缩放比，再设置对应宽高
                            scale = (float) (h - getMargin()) / (float) (AdSize.getAdWidth(adSize));

                            contentWidth = h - getMargin();
                            contentHeight = (int) (AdSize.getAdHeight(adSize) * scale);

                        } else {
                            scale = (float) (w - getMargin()) / (float) (AdSize.getAdWidth(adSize));

                            contentWidth = w - getMargin();
                            contentHeight = (int) (AdSize.getAdHeight(adSize) * scale);
                        }

                        // In this overload, server sizes replace the computed size as they are,
                        // without scaling or margin.
                        if (ad.adw > 0 && ad.adh > 0) {

                            contentWidth = ad.adw;
                            contentHeight = ad.adh;
                        }

                        // A value of 0 overrides every size above with the full screen size. The
                        // extras flag added below uses the same condition.
                        if (Constants.video_interstitia_full == 0) {
                            contentWidth = ScreenUtil.getScreenWidth(context);
                            contentHeight = ScreenUtil.getScreenHeight(context);
                        }

                        return new FrameLayout.LayoutParams(
                                contentWidth, contentHeight, Gravity.CENTER);
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // 竖屏
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        float scale; // 缩放比
                        float density = context.getResources().getDisplayMetrics().density;
                        int contentWidth = (int) (AdSize.getAdWidth(adSize) * density);
                        int contentHeight = (int) (AdSize.getAdHeight(adSize) * density);

                        if (contentWidth > dm.widthPixels) {
                            // 根据屏幕宽度计算缩放比，再设置对应宽高
                            scale = (float) (dm.widthPixels - 10)
                                    / (float) (AdSize.getAdWidth(adSize));

                            contentWidth = dm.widthPixels - 10;
                            contentHeight = (int) (AdSize.getAdHeight(adSize) * scale);
                        }

                        if (ad.adw > 0 && ad.adh > 0) {
                            contentWidth = ad.adw;
                            contentHeight = ad.adh;
                        }

                        return new FrameLayout.LayoutParams(
                                contentWidth, contentHeight, Gravity.CENTER);
                    }
                } catch (Exception e) {
                }
                return super.getContentLayoutParams();
            }

            @Override
            public void stopContent() {
                super.stopContent();
                if (interstitialAdListener != null) {
                    interstitialAdListener.onInterstitialAdClose();
                    if (null != interstitialAdCloseListener) {
                        interstitialAdCloseListener = null;
                    }
                }
                if (null != frontWebView) {
                    frontWebView.removeAllViews();
                    frontWebView.destroy();
                    frontWebView = null;
                }
            }
        };

        try {
            sqId = Utils.insertDownloadRecord(context, ad);
        } catch (Throwable t) {
        }

        Bundle extras = new Bundle();
        if (drawable_vide_topleft_logo != 0) {
            extras.putByteArray("video_topleft_logo", PicUtils.bitmap2Bytes(PicUtils
                    .drawableToBitamp(context.getResources().getDrawable(drawable_vide_topleft_logo))));
        }
        // The ad's sizes and timing and flag fields go to InterstitialAdActivity as separate
        // extras, next to the record id.
        extras.putInt("adw", ad.adw);
        extras.putInt("adh", ad.adh);
        extras.putInt("waitsec", ad.waitsec);
        extras.putInt("noxy", ad.noxy);
        extras.putInt("isfxy", ad.isfxy);
        extras.putLong("sq_id", sqId);

        // The activity gets video_interstitia_full=true only in landscape with the flag at 0,
        // which matches the full-screen layout branch.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (Constants.video_interstitia_full == 0) {
                extras.putBoolean("video_interstitia_full", true);
            }
        }


        InterstitialAdActivity.startActivity(activity, wrapper, extras);

        new ReportRule.Builder()
                .setIsfxy(ad.isfxy)
                .arrayList(ad.imp)
                .sendTypeId(523)
                .build()
                .sendReportTrack();

        isLoaded = false;

        if (interstitialAdListener != null) {
            interstitialAdListener.onInterstitialAdShow();
        }


    }

    /**
     * A variant whose callbacks go to interstitialAdStateListener, tagged with opID. It inserts no
     * download record and passes no sq_id extra.
     */
    protected void showInterstitialAd(Activity activity, final AdEntity ad, final String opID) {

        String html = ad.html;
        frontWebView = new WZAdWebView(context);
        frontWebView.setAd(ad);
        frontWebView.getSettings().setSupportZoom(false);
        frontWebView.setBackgroundColor(Color.TRANSPARENT);
        frontWebView.setWebViewClient(adWebClient);
        // The web view gets the state listener and opID, not interstitialAdListener.
        frontWebView.setInterstitialAdStateListener(opID, interstitialAdStateListener);
        frontWebView.setWebClick(adWebClient.callback);
        adWebClient.setAdEntity(ad);

        // 更改html icon 、关闭按钮时间
        html = HtmlUtil.changeCloseTime(closeTiem, html);
        html = HtmlUtil.changeAdLogo(adLogo, html);

        frontWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        adEntity = ad;

        wrapper = new AdActivityContentWrapper() {

            @Override
            public void done() {
            }

            @Override
            public View getContentView(Activity activity) {
                return frontWebView;
            }

            @Override
            public ViewGroup.LayoutParams getContentLayoutParams() {
                try {
                    Configuration configuration = context.getResources().getConfiguration();
                    // 获取屏幕方向
                    int orientation = configuration.orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // 横屏
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        int w = dm.widthPixels;
                        int h = dm.heightPixels;
                        int contentWidth, contentHeight;

                        float scale; // 缩放比

                        if (w >= h) {
                            // 根据屏幕高度计算缩放比，再设置对应宽高
                            scale = (float) (h - 55) / (float) (AdSize.getAdWidth(adSize));

                            contentWidth = h - 55;
                            contentHeight = (int) (AdSize.getAdHeight(adSize) * scale);

                        } else {
                            scale = (float) (w - 55) / (float) (AdSize.getAdWidth(adSize));

                            contentWidth = w - 55;
                            contentHeight = (int) (AdSize.getAdHeight(adSize) * scale);
                        }

                        if (ad.adw > 0 && ad.adh > 0) {
                            // Server sizes are reduced to 75% here, so 640×360 becomes 480×270,
                            // unless the full-screen override below applies.
                            contentWidth = (int) (ad.adw * 0.75);
                            contentHeight = (int) (ad.adh * 0.75);
                        }

                        if (Constants.video_interstitia_full == 0) {
                            contentWidth = ScreenUtil.getScreenWidth(context);
                            contentHeight = ScreenUtil.getScreenHeight(context);
                        }

                        return new FrameLayout.LayoutParams(
                                contentWidth, contentHeight, Gravity.CENTER);
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // 竖屏
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        float scale; // 缩放比
                        float density = context.getResources().getDisplayMetrics().density;
                        int contentWidth = (int) (AdSize.getAdWidth(adSize) * density);
                        int contentHeight = (int) (AdSize.getAdHeight(adSize) * density);

                        if (contentWidth > dm.widthPixels) {
                            // 根据屏幕宽度计算缩放比，再设置对应宽高
                            scale = (float) (dm.widthPixels - 10)
                                    / (float) (AdSize.getAdWidth(adSize));

                            contentWidth = dm.widthPixels - 10;
                            contentHeight = (int) (AdSize.getAdHeight(adSize) * scale);
                        }

                        if (ad.adw > 0 && ad.adh > 0) {
                            contentWidth = ad.adw;
                            contentHeight = ad.adh;
                        }

                        return new FrameLayout.LayoutParams(
                                contentWidth, contentHeight, Gravity.CENTER);
                    }

                } catch (Exception e) {
                }
                return super.getContentLayoutParams();
            }

            @Override
            public void stopContent() {
                super.stopContent();
                // The close is reported with opID. The web view is destroyed whether or not a
                // listener is set.
                if (interstitialAdStateListener != null) {
                    interstitialAdStateListener.onInterstitialAdClose(opID);
                }
                if (null != frontWebView) {
                    frontWebView.removeAllViews();
                    frontWebView.destroy();
                    frontWebView = null;
                }
            }
        };

        Bundle extras = new Bundle();
        if (drawable_vide_topleft_logo != 0) {

            extras.putByteArray("video_topleft_logo", PicUtils.bitmap2Bytes(PicUtils
                    .drawableToBitamp(context.getResources().getDrawable(drawable_vide_topleft_logo))));

        }
        extras.putInt("adw", ad.adw);
        extras.putInt("adh", ad.adh);
        extras.putInt("waitsec", ad.waitsec);
        extras.putInt("noxy", ad.noxy);
        extras.putInt("isfxy", ad.isfxy);

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (Constants.video_interstitia_full == 0) {
                extras.putBoolean("video_interstitia_full", true);
            }
        }

        InterstitialAdActivity.startActivity(activity, wrapper, extras);


        new ReportRule.Builder()
                .setIsfxy(ad.isfxy)
                .arrayList(ad.imp)
                .sendTypeId(523)
                .build()
                .sendReportTrack();

        // Only isLoaded is reset. adViewState is left as it is.
        isLoaded = false;

        if (interstitialAdStateListener != null) {
            interstitialAdStateListener.onInterstitialAdShow(opID);
        }

    }

    /**
     * Shows an ad that arrives without a request and needs no Activity. The activity starts only
     * after the page finishes loading, through a dedicated client. isLoaded, adViewState and the
     * listener's show callback are not touched.
     */
    public void showPushInterstitialAd(final Context context, final AdEntity ad) {
        try {

            String html = ad.html;
            frontWebView = new WZAdWebView(context);
            frontWebView.setAd(ad);

            // The push page gets its own client, so adWebClient keeps AdViewCallback for later
            // loads. The callback is set before setWebViewClient and loadDataWithBaseURL so that it
            // is in place when the load finishes.
            final AdWebClient pushWebClient = new AdWebClient(context);
            // This client belongs to the push page alone, so adWebClient keeps AdViewCallback and
            // a push load never marks a regular ad as ready.
            pushWebClient.callback = new WZAdWebViewCallback() {

                @Override
                public void onWebViewLoadFinish(WebView webView) {
                    // The wrapper is built only once the page has finished, so getContentView
                    // returns a view that has already loaded.
                    AdActivityContentWrapper wrapper = new AdActivityContentWrapper() {
                        @Override
                        public void done() {
                        }

                        @Override
                        public View getContentView(Activity activity) {
                            return frontWebView;
                        }

                        @Override
                        public ViewGroup.LayoutParams getContentLayoutParams() {
                            try {
                                // Sizing here reads the instance's context, not the context
                                // parameter, and ignores the ad's adw/adh.
                                Configuration configuration = InterstitialAd.this.context.getResources()
                                        .getConfiguration();
                                // 获取屏幕方向
                                int orientation = configuration.orientation;

                                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    // 横屏
                                    DisplayMetrics dm = InterstitialAd.this.context.getResources().getDisplayMetrics();
                                    int w = dm.widthPixels;
                                    int h = dm.heightPixels;
                                    int contentWidth, contentHeight;

                                    float scale; // 缩放比

                                    if (w >= h) {
                                        // 根据屏幕高度计算缩放比，再设置对应宽高
                                        scale = (float) (h - 55) / (float) (AdSize.getAdWidth(adSize));

                                        contentWidth = h - 55;
                                        contentHeight = (int) (AdSize.getAdHeight(adSize) * scale);

                                    } else {
                                        scale = (float) (w - 55) / (float) (AdSize.getAdWidth(adSize));

                                        contentWidth = w - 55;
                                        contentHeight = (int) (AdSize.getAdHeight(adSize) * scale);
                                    }


                                    return new FrameLayout.LayoutParams(
                                            contentWidth, contentHeight, Gravity.CENTER);
                                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    // 竖屏
                                    DisplayMetrics dm = InterstitialAd.this.context.getResources().getDisplayMetrics();
                                    float scale; // 缩放比
                                    float density = InterstitialAd.this.context.getResources().getDisplayMetrics().density;
                                    int contentWidth = (int) (AdSize.getAdWidth(adSize) * density);
                                    int contentHeight = (int) (AdSize.getAdHeight(adSize) * density);

                                    if (contentWidth > dm.widthPixels) {
                                        // 根据屏幕宽度计算缩放比，再设置对应宽高
                                        scale = (float) (dm.widthPixels - 10)
                                                / (float) (AdSize.getAdWidth(adSize));

                                        contentWidth = dm.widthPixels - 10;
                                        contentHeight = (int) (AdSize.getAdHeight(adSize) * scale);
                                    }

                                    return new FrameLayout.LayoutParams(
                                            contentWidth, contentHeight, Gravity.CENTER);

                                }
                            } catch (Exception e) {
                            }
                            return super.getContentLayoutParams();
                        }

                        @Override
                        public void stopContent() {
                            // Unlike the other wrappers, this stopContent does not destroy
                            // frontWebView.
                            super.stopContent();
                            if (interstitialAdListener != null) {
                                interstitialAdListener.onInterstitialAdClose();
                                if (null != interstitialAdCloseListener) {
                                    interstitialAdCloseListener = null;
                                }
                            }
                        }
                    };

                    Bundle extras = new Bundle();
                    if (drawable_vide_topleft_logo != 0) {
                        extras.putByteArray(
                                "video_topleft_logo",
                                PicUtils.bitmap2Bytes(PicUtils.drawableToBitamp(context
                                        .getResources()
                                        .getDrawable(drawable_vide_topleft_logo))));
                    }

                    // The activity is started from the context parameter, as there may be no
                    // Activity on this path.
                    InterstitialAdActivity.startPushActivity(context, wrapper, extras);


                    new ReportRule.Builder()
                            .setIsfxy(ad.isfxy)
                            .arrayList(ad.imp)
                            .sendTypeId(523)
                            .build()
                            .sendReportTrack();
                }

                @Override
                public void onWebViewClick(WebView view, boolean isDownloadType) {
                }

                @Override
                public void onPageStarted() {
                }
            };

            frontWebView.getSettings().setSupportZoom(false);
            frontWebView.setBackgroundColor(Color.TRANSPARENT);
            frontWebView.setWebViewClient(pushWebClient);

            pushWebClient.setAdEntity(ad);

            // 更改html icon 、关闭按钮时间
            html = HtmlUtil.changeCloseTime(closeTiem, html);
            html = HtmlUtil.changeAdLogo(adLogo, html);

            frontWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

            // Any failure while setting up is swallowed, so no activity starts and no callback is
            // made.
            adEntity = ad;
        } catch (Throwable t) {
        }

    }

    /**
     * 广告请求回调。
     */
    @Override
    public void onResult(Object taskResultObject) {
        // Only the ad-request task id is handled. Any other id leaves adViewState at
        // Request_State.
        TaskEntity taskEntity = (TaskEntity) taskResultObject;
        if (taskEntity.taskId == Constants.MSG_REQUES_AD) {

            // This task is parsed by AdParser, so outObject is taken to be an AdEntity.
            final AdEntity adEntity = (AdEntity) taskEntity.outObject;
            // The type is tagged before any check, so the rule check and the web view both see
            // "interst".
            adEntity.ad_type = "interst";

            // 成功的广告请求
            if (adEntity.res == 0) {

                try {
                    if (ph != null) {
                        ph.savaNoadnum("interst", adEntity.noadnum);
                        ph.savaNoadwait("interst", adEntity.noadwait);
                        ph.saveOPENMDID(adEntity.openmdid);
                        // Any non-zero issdcard is stored as true.
                        ph.saveSDCARD((0 != adEntity.issdcard));

                    }
                } catch (Throwable t) {
                }

                // 广告验证，通过则加载广告页面，否则回调错误信息
                RuleManage.getInstance().Checking(context, adEntity,  new RuleCheckCallBack() {
                    @Override
                    public void adopt() {

                        try {
                            LogUtil.d(adEntity.dplink);
                            // A deep link that the device cannot handle aborts the load with
                            // APP_NOT_FOUND, but only when there is no separate landing page. If
                            // lpg is set and differs from dplink, the load goes on.
                            if (!TextUtils.isEmpty(adEntity.dplink)) {

                                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(adEntity.dplink));
                                if (!Utils.deviceCanHandleIntent(context, it)) {

                                    if (TextUtils.isEmpty(adEntity.lpg) || adEntity.dplink.equalsIgnoreCase(adEntity.lpg)) {

                                        InterstitialAd.this.adViewState = InterstitialAd.Default_State;
                                        if (interstitialAdListener != null) {
                                            interstitialAdListener.onInterstitialAdFailed(ErrorCode.APP_NOT_FOUND.getCode());
                                        }
                                        return;

                                    }
                                }
                            }
                        } catch (Exception e) {

                        }

                        // An accepted ad resets the failure count to 0 and clears the failure time
                        // for this app id.
                        if (ph != null) {
                            ph.saveIcont(altavelAppid, 0);
                            ph.saveItime(altavelAppid, "");
                            ph.savaNoadnum("interst", adEntity.noadnum);
                            ph.savaNoadwait("interst", adEntity.noadwait);
                        }

                        String html = adEntity.html;

                        // A new web view replaces any earlier one. Readiness is reported later,
                        // when AdViewCallback sees this page finish.
                        frontWebView = new WZAdWebView(context);
                        frontWebView.setAd(adEntity);
                        frontWebView.getSettings().setSupportZoom(false);
                        frontWebView.setBackgroundColor(Color.TRANSPARENT);
                        frontWebView.setWebViewClient(adWebClient);
                        frontWebView.setInterstitialAdListener(interstitialAdListener);

                        adWebClient.setAdEntity(adEntity);
                        frontWebView.setWebClick(adWebClient.callback);

                        // 更改html icon 、关闭按钮时间
                        html = HtmlUtil.changeCloseTime(closeTiem, html);
                        html = HtmlUtil.changeAdLogo(adLogo, html);

                        frontWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                        // The outer adEntity is set only after the load starts, so the no-argument
                        // show uses this ad.
                        InterstitialAd.this.adEntity = adEntity;
                    }

                    @Override
                    public void intercept(ErrorCode errorCode) {

                        // A rejected ad frees the request state, reports the rule's code, and
                        // increases the stored failure count. For example, 2 becomes 3.
                        InterstitialAd.this.adViewState = InterstitialAd.Default_State;
                        if (interstitialAdListener != null) {
                            interstitialAdListener.onInterstitialAdFailed(errorCode.getCode());
                        }

                        if (ph != null) {

                            ph.saveIcont(altavelAppid, ph.getIcont(altavelAppid) + 1);
                            ph.saveItime(altavelAppid, Utils.getDate("yyyy-M-d HH:mm:ss"));
                        }

                    }
                });

            } else {
                // A non-empty server msg is reported as AD_NOT_FOUND, and a missing or empty one
                // as FOUND_AD_ERR.
                this.adViewState = InterstitialAd.Default_State;
                if (interstitialAdListener != null) {

                    if (null != adEntity.msg && !adEntity.msg.isEmpty()) {
                        interstitialAdListener
                                .onInterstitialAdFailed(ErrorCode.AD_NOT_FOUND.getCode());
                    } else {
                        interstitialAdListener
                                .onInterstitialAdFailed(ErrorCode.FOUND_AD_ERR.getCode());
                    }
                }

                try {
                    if (ph != null) {

                        // A failed response is counted like a rule rejection, but it also stores
                        // the server's noadnum and noadwait.
                        ph.saveIcont(altavelAppid, ph.getIcont(altavelAppid) + 1);
                        ph.saveItime(altavelAppid, Utils.getDate("yyyy-M-d HH:mm:ss"));
                        ph.savaNoadnum("interst", adEntity.noadnum);
                        ph.savaNoadwait("interst", adEntity.noadwait);
                    }
                } catch (Throwable t) {
                }

            }
        }
    }


    /**
     * Attached to adWebClient in init. It turns the end of a page load into the ready state.
     */
    private class AdViewCallback implements WZAdWebViewCallback {

        @Override
        public void onWebViewLoadFinish(WebView webView) {
            // The page has finished rendering, so the ad counts as loaded and the next request is
            // allowed.
            InterstitialAd.this.isLoaded = true;
            InterstitialAd.this.adViewState = InterstitialAd.Default_State;
            if (interstitialAdListener != null) {
                interstitialAdListener.onInterstitialAdReady();
            }
        }

        @Override
        public void onWebViewClick(WebView view, boolean isDownloadType) {
            try {
                // Download clicks broadcast this action to close the ad activity.
                if (isDownloadType) {
                    Intent closeIntent = new Intent();
                    closeIntent.setAction(InterstitialAdActivity.ACTION_CLOSE);
                    InterstitialAd.this.context.sendBroadcast(closeIntent);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onPageStarted() {
        }
    }

    /**
     * A network failure of the ad request frees the request state and is counted as a failure,
     * like a rejected ad.
     */
    @Override
    public void onError(Object result) {
        try {
            TaskEntity taskEntity = (TaskEntity) result;
            if (taskEntity.taskId == Constants.MSG_REQUES_AD) {
                if (interstitialAdListener != null) {
                    // The listener is called before adViewState is reset, so a load started from
                    // inside onInterstitialAdFailed still sees Request_State.
                    interstitialAdListener.onInterstitialAdFailed(taskEntity.errorMsg.errorMessage);
                }
                this.adViewState = InterstitialAd.Default_State;

                if (ph != null) {
                    // The failure count and time are kept for each altavelAppid, the same keys
                    // that adopt resets.
                    ph.saveIcont(this.altavelAppid, ph.getIcont(this.altavelAppid) + 1);
                    ph.saveItime(this.altavelAppid, Utils.getDate("yyyy-M-d HH:mm:ss"));
                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
}
