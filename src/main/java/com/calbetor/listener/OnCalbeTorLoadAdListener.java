package com.calbetor.listener;

/**
 * 广告加载完成回调 (the ad is loaded and can be shown)
 */
public interface OnCalbeTorLoadAdListener {

    void loadAdSuccess();
}
