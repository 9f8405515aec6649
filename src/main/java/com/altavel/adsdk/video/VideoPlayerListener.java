package com.altavel.adsdk.video;

/**
 * Playback events of a Player; position and duration are in seconds.
 */
public interface VideoPlayerListener {

    void onVideoClick(Player player);

    void onVideoComplete(Player player);

    void onVideoError(Player player);

    void onVideoPause(Player player);

    void onVideoPlay(Player player);

    void onVideoProgress(Player player, int position, int duration);

    void onVideoResume(Player player);

    void onVideoVolumeChanged(Player player, int volume);
}
