/*
 * Callbacks for a full-screen video ad, from ready or failure through show, click and completion
 * to close.
 */
package com.calbetor.listener;

import android.app.Activity;

/**
 * 全屏视频广告回调
 */
public interface OnFullScreenVideoAdListener {
    void onFullScreenVideoAdReady();

    void onFullScreenVideoAdFail(String msg);

    void onFullScreenVideoAdShow();

    void onFullScreenVideolAdClick(boolean isFirstClick);

    void onFullScreenVideoAdComplete();

    /**
     * 点击关闭按钮，由调用方结束该activity
     */
    void onFullScreenVideoAdClose(Activity activity);
}
