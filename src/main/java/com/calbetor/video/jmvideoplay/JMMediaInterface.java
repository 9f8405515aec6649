/*
 * Abstract playback engine covering preparation, start and pause, seeking, position and duration,
 * output surface, volume and release; JMMediaManager forwards its calls to one instance.
 */
package com.calbetor.video.jmvideoplay;

import android.view.Surface;

/**
 * 播放内核接口，JMMediaManager通过它控制播放
 */
public abstract class JMMediaInterface {

    public abstract void start();

    public abstract void prepare();

    public abstract void pause();

    public abstract boolean isPlaying();

    public abstract void seekTo(long time);

    public abstract void release();

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract void setSurface(Surface surface);

    public abstract void setVolume(float leftVolume, float rightVolume);
}
