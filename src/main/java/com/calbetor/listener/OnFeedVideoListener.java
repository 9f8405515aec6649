/*
 * Callbacks for a feed video ad's click, start, show, completion and error; every one except the
 * error passes the ad.
 */
package com.calbetor.listener;

import com.calbetor.feed.JMobFeedAd;

/**
 * 信息流视频回调
 */
public interface OnFeedVideoListener {
    void onFeedVideoClick(boolean flag, JMobFeedAd jMobFeedAd);

    void onFeedVideoStart(boolean hasVs, JMobFeedAd jMobFeedAd);

    void onFeedVideoShow(boolean hasImp, JMobFeedAd jMobFeedAd);

    void onFeedVideoComplete(JMobFeedAd jMobFeedAd);

    void onFeedVideoErro(int what, int extra);
}
