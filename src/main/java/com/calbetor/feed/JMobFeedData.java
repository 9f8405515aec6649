/*
 * Concrete JMobFeedAd that LooadFeed fills through its package-level and protected setters after a
 * server response, and that callers then read through the interface getters. Some getters are
 * derived rather than stored: getAdUrl and getAdType recompute from the image list and the player
 * and write the result back into imageUrl and type. So getAdImageUrl and getType can return
 * different values depending on whether those two were called first.
 */
package com.calbetor.feed;

import com.calbetor.video.jmvideoplay.JMobVideoPlayer;
import com.calbetor.widget.MonitorView;

import java.util.ArrayList;

public class JMobFeedData implements JMobFeedAd {
    /**
     * LooadFeed leaves this null, so getAdImageUrl returns null until getAdUrl has copied the
     * first image link into it.
     */
    String imageUrl;
    String title;
    String description;
    String iconUrl;
    int type;
    boolean isApp;
    ArrayList<String> imageUrls;
    AppInfoData appInfoData;
    /**
     * The same MonitorView is returned by both getAdView and getEmptyView.
     */
    MonitorView emptyView;
    JMobVideoPlayer jMobVideoPlayer;

    public String getAdImageUrl() {
        return imageUrl;
    }

    protected void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public String getAdTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getAdDescription() {
        return description;
    }

    @Override
    public String getAdIconUrl() {
        return iconUrl;
    }

    @Override
    public MonitorView getAdView() {
        return emptyView;
    }

    @Override
    public ArrayList<String> getAdUrls() {
        return imageUrls;
    }

    @Override
    public String getAdUrl() {
        // A null list throws inside the try and is swallowed, so the stored imageUrl, possibly
        // null, comes back unchanged; with the list [a, b], imageUrl becomes a.
        try {
            if (imageUrls.size() >= 1) {
                imageUrl = imageUrls.get(0);
            }
        } catch (Throwable e) {

        }
        return imageUrl;
    }

    @Override
    public int getAdType() {
        // Ignores any value set through setType: exactly three links give FEED_TYPE_GROUP, a
        // player overrides that with FEED_TYPE_VIDEO, and anything else, including two links,
        // gives FEED_TYPE_DEFAULT.
        type = FEED_TYPE_DEFAULT;
        if (imageUrls != null && imageUrls.size() == 3) {
            type = FEED_TYPE_GROUP;
        }
        if (jMobVideoPlayer != null) {
            type = FEED_TYPE_VIDEO;
        }
        return type;
    }

    @Override
    public boolean isApp() {
        return isApp;
    }

    @Override
    public AppInfoData getAppInfoData() {
        return appInfoData;
    }

    @Override
    public JMobVideoPlayer getAdVideoPlayer() {
        return jMobVideoPlayer;
    }

    public void setJMobVideoPlayer(JMobVideoPlayer jMobVideoPlayer) {
        this.jMobVideoPlayer = jMobVideoPlayer;
    }

    protected void setDescription(String description) {
        this.description = description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    protected void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Returns the last stored value: what setType wrote, until getAdType overwrites it.
     */
    public int getType() {
        return type;
    }

    protected void setType(int type) {
        this.type = type;
    }

    protected void setApp(boolean app) {
        isApp = app;
    }

    protected void setAppInfoData(AppInfoData appInfoData) {
        this.appInfoData = appInfoData;
    }

    public MonitorView getEmptyView() {
        return emptyView;
    }

    protected void setEmptyView(MonitorView emptyView) {
        this.emptyView = emptyView;
    }

    public ArrayList<String> getAdImagesUrl() {
        return imageUrls;
    }

    /**
     * The raw ArrayList is stored as given and read back as strings by getAdUrls, getAdImagesUrl
     * and getAdUrl.
     */
    protected void setImageUrls(ArrayList imageUrls) {
        this.imageUrls = imageUrls;
    }
}
