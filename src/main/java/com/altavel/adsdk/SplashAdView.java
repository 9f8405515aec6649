/*
 * Requests one splash ad, renders its HTML in a WZAdWebView, and places that view into a
 * container, reporting progress through SplashAdListener. With the four-argument constructor,
 * loading starts at once and the page-finished callback shows the ad. With the three-argument
 * constructor, the caller runs loadAd(listener) and then showSplash(viewGroup). A request passes
 * the config rule, a time gap kept in the static AdManager.splashLastUpdate, and a send rule. The
 * result is then checked by RuleManage before the view is built. Failures go to onSplashAdFailed
 * and raise a per-app failure count that a successful ad clears.
 */
package com.altavel.adsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;

import com.calbetor.listener.OnCalbeTorLoadAdListener;
import com.altavel.adsdk.animation.AnimeType;
import com.altavel.adsdk.animation.SwitchAnime;
import com.altavel.adsdk.animation.SwitchAnimeFactory;
import com.altavel.adsdk.basic.RuleManage;
import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.net.ErrorCode;
import com.altavel.adsdk.net.HttpUtil;
import com.altavel.adsdk.net.TaskEntity;
import com.altavel.adsdk.net.AltavelAdAPI;
import com.altavel.adsdk.parser.AdParser;
import com.altavel.adsdk.report.RuleCheckCallBack;
import com.altavel.adsdk.utils.HtmlUtil;
import com.altavel.adsdk.utils.PreferencesHelper;
import com.altavel.adsdk.utils.Utils;
import com.altavel.adsdk.webview.AdWebClient;
import com.altavel.adsdk.webview.WZAdWebView;
import com.altavel.adsdk.webview.WZAdWebViewCallback;

/**
 * 开屏接口
 * 开屏广告
 */
public class SplashAdView implements TaskEntity.OnResultListener{


    /** 展示区域 */
    private ViewGroup viewGroup;
    /** 应用id */
    private String altavelAppid;
    /** 联系上下文 */
    private Context context;
    /** 广告回掉 */
    private SplashAdListener splashAdListener;
    /** 广告展示的js */
    protected WZAdWebView frontWebView;
    /** 广告详情 */
    private AdEntity adEntity;
    /** adwebclient */
    private AdWebClient adWebClient;
    /** 这次开屏接口 */
    private SplashAdView splashAdView;
    /** 存储正则参数 */
    private PreferencesHelper preferencesHelper;
    /** 广告展示规格 */
    private int adSize;
    /** 倒计时时间 */
    private int closeTiem = -1;
    /**
     * 广告标记
     */
    private String adLogo;

    private OnCalbeTorLoadAdListener mOnLoadAdListener;
    /**
     * 设置关闭按钮 大一些
     */
    public void setCLoseBtnBig() {
        // Writes a static constant, so the larger close button applies to every ad view in the
        // process, not only this one.
        Constants.CLOSE_BUTTON = 38;
    }

    public SplashAdView(Context context,ViewGroup container, String altavelAppid, SplashAdListener splashAdListener) {
        this.context = context.getApplicationContext();
        this.viewGroup = container;
        this.altavelAppid = altavelAppid;
        this.splashAdView = this;
        this.splashAdListener = splashAdListener;
        adSize = AdSize.Size_NA;
        // Loading starts here, and AdViewCallback calls onLoadAdFinish once the page finishes, so
        // the container must be ready before construction.
        initAdView(context);
    }

    private void initAdView(Context context) {
        // Replaces the application context stored by the constructor with the context passed by
        // the caller.
        this.context = context;
        preferencesHelper = PreferencesHelper.getInstance(context);
        Utils.DeleteDownLoadContentFileByTimeInterval(context);
        AdManager.getInstance().initAdManager(context,altavelAppid);
        if(adSize == AdSize.Size_NA){
            // The splash size is fixed on the first load; later calls keep it.
            adSize = AdSize.getFixSplash();
        }
        adWebClient = new AdWebClient(context);
        adWebClient.callback = new AdViewCallback();
        loadAd();
    }

    /**
     * preferencesHelper is never set on this path, so the isSend check and every preference save
     * below are skipped. No page-finished callback is attached, so showSplash must be called to
     * display the ad.
     */
    public SplashAdView(Context context, String altavelAppid , SplashAdListener splashAdListener) {
        this.context = context.getApplicationContext();
        this.altavelAppid = altavelAppid;
        this.splashAdView = this;
        this.splashAdListener = splashAdListener;
        adSize = AdSize.Size_NA;
        adWebClient = new AdWebClient(context);
    }

    public void loadAd(OnCalbeTorLoadAdListener listener){
        AdManager.getInstance().initAdManager(context,altavelAppid);
        if(adSize == AdSize.Size_NA){
            adSize = AdSize.getFixSplash();
        }
        if(listener != null){
            // A null listener leaves any earlier listener in place.
            mOnLoadAdListener = listener;
        }
        loadAd();
    }
    
    public void showSplash(ViewGroup viewGroup){
        this.viewGroup = viewGroup;
        // frontWebView and adEntity exist only after a successful adopt(); calling this earlier
        // throws inside onLoadAdFinish and is reported as a failure.
        onLoadAdFinish();
    }

    public void loadAd() {
        try {
            // A non-empty string from configRight is the failure reason and is passed to the
            // listener unchanged.
            String errorMsg = RuleManage.getInstance().configRight(context,altavelAppid,RuleManage.O_ARR);
            if(!Utils.stringIsEmpty(errorMsg)){
                if(splashAdListener != null){
                    splashAdListener.onSplashAdFailed(errorMsg);
                }
                return;
            }
        	// Math.abs makes a last request time ahead of the clock also count as recent, so a
        	// request within Constants.GAP ms on either side is refused.
        	if(Math.abs(AdManager.splashLastUpdate-System.currentTimeMillis())<Constants.GAP){
        		if(splashAdListener != null){
        			splashAdListener.onSplashAdFailed(ErrorCode.APP_FREQUENCY_LIMIT.getCode());
        		}
    			return;
        	}

            if(preferencesHelper!=null && !RuleManage.getInstance().isSend(context,"splash",altavelAppid)){
            	if(splashAdListener != null){
            		splashAdListener.onSplashAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
            	}
        		return;
            }
            // The timestamp is set before the request goes out. The rejection paths in onResult
            // reset it to 0 so the next load is not held back, but onError leaves it set.
            AdManager.splashLastUpdate = System.currentTimeMillis();
            String postValue = HttpUtil.createPostParams(context,altavelAppid,"splash", Constants.AD_TYPE_SPLASH,AdSize.getAdWidth(adSize),AdSize.getAdHeight(adSize));
            String url = AltavelAdAPI.getInstance().getXUrl();
            // The task is queued at the head. onResult and onError act only on results carrying
            // its id.
            HttpUtil.AddTaskToQueueHead(url, postValue, Constants.MSG_REQUES_AD,new AdParser(), this);

        } catch (Exception e) {
            if(splashAdListener != null){
                splashAdListener.onSplashAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
            }
        }
    }

    @Override
    public void onResult(Object result) {
        TaskEntity task = (TaskEntity) result;
        if (task.taskId == Constants.MSG_REQUES_AD) {
            final AdEntity adEntity = (AdEntity) task.outObject;
            // res 0 is the success case; any other value takes the failure branch below.
            if (adEntity.res == 0) {
            	try{
                    if(preferencesHelper != null){
                        preferencesHelper.savaNoadnum("splash",adEntity.noadnum);
                        preferencesHelper.savaNoadwait("splash",adEntity.noadwait);
                        preferencesHelper.saveOPENMDID(adEntity.openmdid);
                        // Any nonzero issdcard is stored as true.
                        preferencesHelper.saveSDCARD(adEntity.issdcard != 0);
                    }
                    adEntity.ad_type = "splash";
                } catch (Throwable e) {
                }

                // Checking ends in either intercept(), which rejects the ad, or adopt(), which
                // builds the view.
                RuleManage.getInstance().Checking(context, adEntity, new RuleCheckCallBack() {
					@Override
					public void intercept(ErrorCode errorCode) {
					        AdManager.splashLastUpdate=0;
                            if(splashAdListener != null){
                                splashAdListener.onSplashAdFailed(errorCode.getCode());
                            }
                            if(preferencesHelper != null){
                                // Scont counts failed attempts for this app id, and Stime records
                                // when the last one happened; adopt() resets both.
                                preferencesHelper.saveScont(altavelAppid,preferencesHelper.getScont(altavelAppid) + 1);
                                preferencesHelper.saveStime(altavelAppid,Utils.getDate("yyyy-M-d HH:mm:ss"));
                            }
				    }
					@Override
					public void adopt() {
						try{
							// A deep link that no installed app can handle fails the ad only if
							// there is no landing page or the landing page is the same link.
							// Otherwise the ad goes on, and any exception here is ignored.
							if(!TextUtils.isEmpty(adEntity.dplink)){
				    			Intent intent =new Intent(Intent.ACTION_VIEW,Uri.parse(adEntity.dplink));
				    			if(!Utils.deviceCanHandleIntent(context, intent)){
				    				if(TextUtils.isEmpty(adEntity.lpg) || adEntity.dplink.equalsIgnoreCase(adEntity.lpg)){
				    					AdManager.splashLastUpdate=0;
				    					if(splashAdListener != null){
				                            splashAdListener.onSplashAdFailed(ErrorCode.APP_NOT_FOUND.getCode());
				                        }
				    					return;
				    				}
				    			}
				    		}
						}
					    catch(Exception e ){}

                        if(preferencesHelper != null){
                            preferencesHelper.saveScont(altavelAppid, 0);
                            preferencesHelper.saveStime(altavelAppid, "");

                            preferencesHelper.savaNoadnum("splash",adEntity.noadnum);
                            preferencesHelper.savaNoadwait("splash",adEntity.noadwait);
                        }
                        String html = adEntity.html;
                        frontWebView = new WZAdWebView(context);
                        frontWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        frontWebView.setAd(adEntity);
                        frontWebView.setSplashListener(splashAdListener);
                        frontWebView.getSettings().setSupportZoom(false);
                        // A color value of 0 is fully transparent.
                        frontWebView.setBackgroundColor(0);
                        frontWebView.setWebViewClient(adWebClient);
                        adWebClient.setAdEntity(adEntity);
                        // closeTiem is -1 unless setCloseTiem was called before the result
                        // arrived, and adLogo is null unless setAdLogo was called.
                        html = HtmlUtil.changeCloseTime(closeTiem, html);
                        html = HtmlUtil.changeAdLogo(adLogo, html);
                        frontWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

                        // The stored entity is read by onLoadAdFinish to choose between the adt 4
                        // path and the visibility check.
                        SplashAdView.this.adEntity = adEntity;
                        if(mOnLoadAdListener != null){
                            mOnLoadAdListener.loadAdSuccess();
                        }
					}
				});
            } else {
            	AdManager.splashLastUpdate=0;
                if(splashAdListener != null){
                    // A non-empty server message is reported as AD_NOT_FOUND, and a missing or
                    // empty one as FOUND_AD_ERR.
                    if(null!=adEntity.msg && !adEntity.msg.isEmpty()){
                    	splashAdListener.onSplashAdFailed(ErrorCode.AD_NOT_FOUND.getCode());
                    } else {
                        splashAdListener.onSplashAdFailed(ErrorCode.FOUND_AD_ERR.getCode());
                    }
                }
                if(preferencesHelper != null){
                    preferencesHelper.saveScont(altavelAppid,preferencesHelper.getScont(altavelAppid) + 1);
                    preferencesHelper.saveStime(altavelAppid,Utils.getDate("yyyy-M-d HH:mm:ss"));
                }
            }
        }
    }

    @Override
    public void onError(Object result) {
        try{
        	TaskEntity task = (TaskEntity) result;
            if (task.taskId == Constants.MSG_REQUES_AD) {
                if(splashAdListener != null){
                    // The request's own error message is passed to the listener, not an ErrorCode.
                    splashAdListener.onSplashAdFailed(task.errorMsg.errorMessage);
                }
                if(preferencesHelper != null){
                    preferencesHelper.saveScont(altavelAppid,preferencesHelper.getScont(altavelAppid) + 1);
                    preferencesHelper.saveStime(altavelAppid,Utils.getDate("yyyy-M-d HH:mm:ss"));
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public int isVisibility() {
        if(frontWebView != null){
            return frontWebView.getVisibility();
        }
        // Before an ad view is built, this reports GONE.
        return View.GONE;
    }

    public void setVisible(int v) {
        // Needs frontWebView, which exists only after adopt(); calling this earlier throws.
        frontWebView.setVisibility(v);
    }

    /**
     * 设置引导页倒计时时间
     * @param time
     */
    public void setCloseTiem(int time){
        closeTiem = time;
    }

    /**
     * 设置广告提示logo
     * @param url
     */
    public void setAdLogo(String url){
        adLogo = url;
    }

    /**
     * 广告网页加载回调
     *
     */
    private class AdViewCallback implements WZAdWebViewCallback {

        @Override
        public void onWebViewLoadFinish(WebView webView) {
            splashAdView.onLoadAdFinish();
        }

        @Override
        public void onPageStarted() {

        }

        @Override
        public void onWebViewClick(WebView webView, boolean dplink_succeed) {

        }
    }

    private void generateSwitchAnime() {
        // A fade-in animation sized for adSize is attached to the web view and runs when the view
        // is next drawn.
        SwitchAnime anime = SwitchAnimeFactory.getSwitchAnimation(AnimeType.Anime_Fade);
        anime.getSwichInAnime(adSize)
                .setAnimationListener(new SwicthAnimeListener());
        frontWebView.setAnimation(anime.getSwichInAnime(adSize));
    }

    private class SwicthAnimeListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }

    /**
     * 广告展示完成
     *
     */
    private void onLoadAdFinish() {
        try {
            // Clears the container so the ad view is its only child. A null container, web view or
            // adEntity throws here and is reported as "onLoadAdFinish_AdView Error".
            viewGroup.removeAllViews();
            viewGroup.addView(frontWebView);
            generateSwitchAnime();
            viewGroup.requestFocus();

            // For adt 4 there is no show callback or visibility check. Dismiss is sent after
            // Constants.DISMISS_DELAY ms through message Constants.MSG_DISMISS.
            if (adEntity.adt == 4) {
                //发一个空消息，在应用显示启动页的时候开始计算显示时间
                mHandler.sendEmptyMessageDelayed(Constants.MSG_DISMISS, Constants.DISMISS_DELAY);
            }
            else {
                // Every condition must hold: the view is attached directly to viewGroup, and both
                // are shown and visible. Only then are show and the page's getShowUrl() fired;
                // otherwise ADROOM_ERR is reported.
                if (frontWebView!=null
                        && frontWebView.getParent()!=null
                        && frontWebView.isShown()
                        && null != viewGroup
                        && viewGroup.isShown()
                        && frontWebView.getParent()==viewGroup
                        && viewGroup.getVisibility() == View.VISIBLE){
                    if(splashAdListener != null){
                        splashAdListener.onSplashAdShow();
                    }
                    frontWebView.loadUrl("javascript:getShowUrl()");
                } else {
                    if (splashAdListener != null) {
                        splashAdListener.onSplashAdFailed(ErrorCode.ADROOM_ERR.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            if (splashAdListener != null) {
                splashAdListener.onSplashAdFailed("onLoadAdFinish_AdView Error");
            }
        }
    }

    /**
     * Handler 用来在开屏展示5秒后通知关闭
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Only MSG_DISMISS acts, turning the delayed message from onLoadAdFinish into
                // onSplashAdDismiss.
                case Constants.MSG_DISMISS:
                    if (splashAdListener != null) {
                        splashAdListener.onSplashAdDismiss();
                    }
                    break;

                default:
                    break;
            }
        }

    };

    public void removeSplashAdView() {
        try {
            if(null != viewGroup && null != frontWebView){
                // Detaches the ad view before destroying it, so the container never holds a
                // destroyed WebView.
                viewGroup.removeView(frontWebView);
                frontWebView.destroy();
            }
            // Cancels a pending dismiss so onSplashAdDismiss does not fire after the view is
            // removed. This runs even when there was no view to remove.
            mHandler.removeMessages(Constants.MSG_DISMISS);
        } catch (Exception e) {
        }
    }
}
