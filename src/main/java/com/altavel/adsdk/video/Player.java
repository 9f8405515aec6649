package com.altavel.adsdk.video;

import android.widget.VideoView;

/**
 * A video surface that plays an ad URL or file and tells its listeners what happens.
 */
public interface Player {

    void playAd(String url);

    void stopAd();

    void addCallback(VideoPlayerListener callback);

    void removeCallback(VideoPlayerListener callback);

    VideoView getVideoView();
}
