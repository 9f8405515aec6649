/*
 * Wraps one Android MediaPlayer as the playback engine. prepare builds a new player for the URL
 * taken from JMMediaManager, registers this object as all six listeners and prepares it
 * asynchronously. start, pause, seekTo and the getters act on whichever player the field holds,
 * and they accept it being null. Each MediaPlayer callback is reposted to JMMediaManager's
 * main-thread handler. There it goes to the player that JmvdMgr.getCurrentjmvd returns at that
 * moment, so a callback can reach a different view than the one that started playback.
 */
package com.calbetor.video.jmvideoplay;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;

import com.calbetor.utils.LogUtil;

/**
 * 基于MediaPlayer的播放内核，回调在主线程交给当前播放器
 */
public class JMMediaSystem extends JMMediaInterface implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener {
    /**
     * Null before the first prepare and after release; each method here checks for null before
     * touching it.
     */
    public MediaPlayer mediaPlayer;

    @Override
    public void start() {
        // start, pause and seekTo catch IllegalStateException, which MediaPlayer throws when a
        // call is not allowed in its current state, for example before preparation finishes; the
        // error is only logged.
        try {
            if (mediaPlayer != null) mediaPlayer.start();
        } catch (IllegalStateException e) {
            LogUtil.e(e.toString());
        }
    }

    @Override
    public void prepare() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(false);
            // Listeners are attached before setDataSource and prepareAsync so that no callback
            // from preparation is missed.
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setDataSource(JMMediaManager.getCurrentUrl());
            // prepareAsync returns at once; playback actually begins in onPrepared once the player
            // reports it is ready.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            LogUtil.e("media prepare err.", e);
            // Any setup exception, such as a bad data source, goes through the same onError path
            // as a player error, with the unknown/IO codes, so the current view enters its error
            // state.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void pause() {
        try {
            if (mediaPlayer != null) mediaPlayer.pause();
        } catch (IllegalStateException e) {
            LogUtil.e(e.toString());
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(long time) {
        try {
            // MediaPlayer.seekTo takes an int of milliseconds, so the long position is narrowed
            // here.
            if (mediaPlayer != null) mediaPlayer.seekTo((int) time);
        } catch (IllegalStateException e) {
            LogUtil.e(e.toString());
        }
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            // The field is cleared before release so that an onPrepared already queued on the main
            // thread sees mp != mediaPlayer and does nothing.
            MediaPlayer old = mediaPlayer;
            mediaPlayer = null;
            old.release();
        }
    }

    @Override
    public long getCurrentPosition() {
        try {
            // Returns 0 both when there is no player and when the player is in a state where the
            // value cannot be read.
            return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    @Override
    public long getDuration() {
        try {
            return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    @Override
    public void setSurface(Surface surface) {
        if (mediaPlayer != null) mediaPlayer.setSurface(surface);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        if (mediaPlayer != null) mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Callbacks arrive on MediaPlayer's callback thread; posting moves the view update onto
        // the main thread.
        JMMediaManager.instance().mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Jmvd jmvd = JmvdMgr.getCurrentjmvd();
                // 只在准备状态开始播放一次，避免重复上报；暂停中准备好的等恢复时再播放；
                // 准备中暂停又恢复的已是播放状态，只开始播放
                if (mp == mediaPlayer && jmvd != null && (jmvd.currentState == Jmvd.CURRENT_STATE_PREPARING
                        || jmvd.currentState == Jmvd.CURRENT_STATE_PREPARING_CHANGING_URL)) {
                    mp.start();
                    jmvd.onPrepared();
                } else if (mp == mediaPlayer && jmvd != null && jmvd.currentState == Jmvd.CURRENT_STATE_PLAYING) {
                    mp.start();
                }
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        JMMediaManager.instance().mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (JmvdMgr.getCurrentjmvd() != null) {
                    JmvdMgr.getCurrentjmvd().onAutoCompletion();
                }
            }
        });
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, final int percent) {
        JMMediaManager.instance().mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (JmvdMgr.getCurrentjmvd() != null) {
                    JmvdMgr.getCurrentjmvd().setBufferProgress(percent);
                }
            }
        });
    }

    @Override
    public boolean onError(MediaPlayer mp, final int what, final int extra) {
        JMMediaManager.instance().mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (JmvdMgr.getCurrentjmvd() != null) {
                    JmvdMgr.getCurrentjmvd().onError(what, extra);
                }
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not also invoke
        // onCompletion after it.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, final int what, final int extra) {
        JMMediaManager.instance().mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Jmvd jmvd = JmvdMgr.getCurrentjmvd();
                // Rendering-start info is filtered out here; every other info code is forwarded to
                // the current view.
                if (jmvd != null && what != MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    jmvd.onInfo(what, extra);
                }
            }
        });
        // Returning false reports the info as not handled by this listener.
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // The size is stored on the manager right away, on the callback thread, so it is already
        // there when the view's onVideoSizeChanged runs on the main thread.
        JMMediaManager.instance().currentVideoWidth = width;
        JMMediaManager.instance().currentVideoHeight = height;
        JMMediaManager.instance().mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (JmvdMgr.getCurrentjmvd() != null) {
                    JmvdMgr.getCurrentjmvd().onVideoSizeChanged();
                }
            }
        });
    }
}
