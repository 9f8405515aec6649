/*
 * Callback for two events: the video played to its end, and the close countdown finished.
 */
package com.calbetor.video.jmvideoplay;

/**
 * 播放完成和关闭倒计时结束回调
 */
public interface OnVideoPlayed {
    void onVideoPlayCompleted();

    void onTimerEnd();
}
