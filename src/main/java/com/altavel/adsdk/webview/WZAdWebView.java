/*
 * Hosts one ad page in a WebView with JavaScript and DOM storage on, keeps the ad entity and
 * whichever banner, splash or interstitial listeners the host sets, and records where the user
 * touched. The page ends the ad by calling close() on the JS_NAME object; that call is posted to
 * the UI thread and lands in onAdClose, which handles each kind of listener present in its own
 * way. setAd clears the load flag that markLoadFinished then consumes once.
 */
package com.altavel.adsdk.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calbetor.utils.LogUtil;
import com.altavel.adsdk.AdBannerListener;
import com.altavel.adsdk.InterstitialAdListener;
import com.altavel.adsdk.InterstitialAdStateListener;
import com.altavel.adsdk.SplashAdListener;
import com.altavel.adsdk.entity.AdEntity;

/**
 * 广告展示的WebView: holds its ad and listeners, records the touch points of a click and takes
 * the close of the ad page through JS ({@link #JS_NAME}.close()).
 */
public class WZAdWebView extends WebView {

    /** 广告页关闭按钮调用的js对象名 */
    public static final String JS_NAME = "wzad";
    /** setWebClick 对象在页面中的js名 (its @JavascriptInterface methods) */
    public static final String JS_CLICK_NAME = "wzclick";
    /** 插屏广告页关闭广播 */
    public static final String ACTION_CLOSE_INTERSTITIAL = "com.altavel.adsdk.clocseInterstitialAdActivity";

    private AdEntity ad;
    private AdBannerListener bannerListener;
    private SplashAdListener splashListener;
    private InterstitialAdListener interstitialAdListener;
    /**
     * Passed back unchanged to the interstitial state listener on each click.
     */
    private String opID;
    private InterstitialAdStateListener interstitialAdStateListener;
    private WZAdWebViewCallback webClick;
    /**
     * Cleared by setAd and set by the first markLoadFinished call after it.
     */
    private boolean loadFinished;
    // 点击坐标，未点击时为默认值
    private float downX = -999.74f;
    private float downY = -999.56f;
    private float upX = -999.15f;
    private float upY = -999.40f;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public WZAdWebView(Context context) {
        super(context);
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Registered in the constructor, before any page is loaded, so every page this view loads
        // can reach close().
        addJavascriptInterface(new AdJsInterface(), JS_NAME);
    }

    public void setAd(AdEntity ad) {
        this.ad = ad;
        // A new ad starts unloaded, so the next markLoadFinished returns true again.
        this.loadFinished = false;
    }

    public AdEntity getAd() {
        return ad;
    }

    public void setBannerListener(AdBannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    public void setSplashListener(SplashAdListener splashListener) {
        this.splashListener = splashListener;
    }

    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        this.interstitialAdListener = interstitialAdListener;
    }

    public void setInterstitialAdStateListener(String opID, InterstitialAdStateListener interstitialAdStateListener) {
        this.opID = opID;
        this.interstitialAdStateListener = interstitialAdStateListener;
    }

    /**
     * 页面点击回调; the object's @JavascriptInterface methods are open to the page as
     * {@link #JS_CLICK_NAME}.
     */
    @SuppressLint("JavascriptInterface")
    public void setWebClick(WZAdWebViewCallback webClick) {
        this.webClick = webClick;
        // A null callback is stored but not exposed to the page.
        if (webClick != null) {
            addJavascriptInterface(webClick, JS_CLICK_NAME);
        }
    }

    public float getDownX() {
        return downX;
    }

    public float getDownY() {
        return downY;
    }

    public float getUpX() {
        return upX;
    }

    public float getUpY() {
        return upY;
    }

    /**
     * 标记当前广告页已加载完成
     * @return true only the first time for the ad set last
     */
    boolean markLoadFinished() {
        // Example: setAd followed by three load-finished events gives true, false, false; another
        // setAd makes the next one true.
        if (loadFinished) {
            return false;
        }
        loadFinished = true;
        return true;
    }

    /**
     * 广告被点击 (called by AdWebClient)
     */
    void onAdClick() {
        try {
            // Only the interstitial state listener hears about clicks here; listener errors are
            // logged and swallowed so they never reach the caller.
            if (interstitialAdStateListener != null) {
                interstitialAdStateListener.onInterstitialAdClick(opID);
            }
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
    }

    /**
     * 广告页关闭
     */
    void onAdClose() {
        try {
            if (splashListener != null) {
                splashListener.onSplashAdDismiss();
            }
            // Either interstitial listener is enough to send the close broadcast; the splash,
            // broadcast and banner steps are independent, so a view with several listeners runs
            // every matching step in this order.
            if (interstitialAdListener != null || interstitialAdStateListener != null) {
                Intent closeIntent = new Intent();
                closeIntent.setAction(ACTION_CLOSE_INTERSTITIAL);
                getContext().sendBroadcast(closeIntent);
            }
            if (bannerListener != null) {
                // A banner is only hidden, not removed.
                setVisibility(View.GONE);
            }
        } catch (Throwable e) {
            LogUtil.e(e.toString());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            // A move falls through to the up case, so the up coordinates hold the last move point
            // until the finger lifts, then the lift point.
            case MotionEvent.ACTION_MOVE:
                upX = event.getX();
                upY = event.getY();
                break;
            default:
                break;
        }
        // Always handed on to WebView so scrolling and page clicks keep working; recording never
        // consumes the event.
        return super.onTouchEvent(event);
    }

    /**
     * 广告页调用的js接口
     */
    private class AdJsInterface {

        @JavascriptInterface
        public void close() {
            // JavascriptInterface methods run off the UI thread and onAdClose changes view
            // visibility, so the work is posted to this view's handler.
            post(new Runnable() {
                @Override
                public void run() {
                    onAdClose();
                }
            });
        }
    }
}
