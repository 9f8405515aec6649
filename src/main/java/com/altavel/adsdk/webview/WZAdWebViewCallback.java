package com.altavel.adsdk.webview;

import android.webkit.WebView;

/**
 * 广告网页回调
 */
public interface WZAdWebViewCallback {

    /**
     * 广告页面加载完成 (once per loaded ad)
     */
    void onWebViewLoadFinish(WebView webView);

    /**
     * 广告被点击
     * @param isDownload true when the click started an APK download
     */
    void onWebViewClick(WebView webView, boolean isDownload);

    /**
     * 点击后开始打开落地页
     */
    void onPageStarted();
}
