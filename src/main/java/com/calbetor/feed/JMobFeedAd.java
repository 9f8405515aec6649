/*
 * Read-only view of one feed ad as callers get it from the loader: text, icon and image links, a
 * MonitorView to add to a layout, app details and, for video ads, a player. The three FEED_TYPE
 * constants are the values getAdType returns, matching the single-image, three-image and video
 * kinds described on that method.
 */
package com.calbetor.feed;

import com.calbetor.video.jmvideoplay.JMobVideoPlayer;
import com.calbetor.widget.MonitorView;

import java.util.ArrayList;

public interface JMobFeedAd {

    public static final int FEED_TYPE_DEFAULT = 1;
    public static final int FEED_TYPE_GROUP = 2;
    public static final int FEED_TYPE_VIDEO = 3;

    /**
     * @return native广告标题
     */
    String getAdTitle();

    /**
     * @return native广告描述
     */
    String getAdDescription();

    /**
     * @return native广告icon图片链接
     */
    String getAdIconUrl();

    /**
     * @return SDK提供的MonitorView，此view可add到其它view中
     */
    MonitorView getAdView();

    /**
     * @return native广告图片链接列表
     */
    ArrayList<String> getAdUrls();

    /**
     * @return native广告一图链接，有多图时返回第一张图链接
     */
    String getAdUrl();

    /**
     * @return native广告类型，1-单图，2-三图，3-视频
     */
    int getAdType();

    /**
     * @return native广告是否是app
     */
    boolean isApp();

    /**
     * 返回包含app信息的实体对象
     *
     * @return AppInfoData
     */
    AppInfoData getAppInfoData();

    /**
     * @return native类型的视频JMobVideoPlayer实体，native广告类型为3时此值不为空，
     * 需要额外添加一个显示区域(FrameLayout)，add此实体对象到该FrameLayout中即可
     */
    JMobVideoPlayer getAdVideoPlayer();
}
