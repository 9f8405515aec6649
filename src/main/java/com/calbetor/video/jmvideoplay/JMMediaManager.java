/*
 * Lazy singleton whose static helpers forward to one engine and one data source. As listener of
 * the shared texture view, it saves the first SurfaceTexture and prepares playback on it. Later
 * views are handed that same texture, and returning false from the destroy callback keeps it
 * alive, so the picture survives views being swapped. prepare resets the engine, wraps the saved
 * texture in a fresh Surface and reapplies the mute setting.
 */
package com.calbetor.video.jmvideoplay;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.calbetor.utils.LogUtil;

/**
 * 播放管理：持有播放内核和共用的TextureView，画面就绪后开始准备播放
 */
public class JMMediaManager implements TextureView.SurfaceTextureListener {
    public static JMTextureView textureView;
    public static SurfaceTexture savedSurfaceTexture;
    public static Surface surface;
    private static JMMediaManager jmMediaManager;
    public int positionInList = -1;
    public JMMediaInterface jmMediaInterface;
    public int currentVideoWidth = 0;
    public int currentVideoHeight = 0;
    public Handler mainThreadHandler;
    private JMDataSource dataSource;
    private boolean mute;

    public JMMediaManager() {
        // Created once with the manager and reused by every prepare.
        jmMediaInterface = new JMMediaSystem();
        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized JMMediaManager instance() {
        if (jmMediaManager == null) {
            jmMediaManager = new JMMediaManager();
        }
        return jmMediaManager;
    }

    public static JMDataSource getDataSource() {
        return instance().dataSource;
    }

    public static void setDataSource(JMDataSource jmDataSource) {
        instance().dataSource = jmDataSource;
    }

    public static String getCurrentUrl() {
        JMDataSource ds = instance().dataSource;
        return ds == null ? null : ds.getCurrentUrl();
    }

    public static long getCurrentPosition() {
        return instance().jmMediaInterface.getCurrentPosition();
    }

    public static long getDuration() {
        return instance().jmMediaInterface.getDuration();
    }

    public static void seekTo(long time) {
        instance().jmMediaInterface.seekTo(time);
    }

    public static void pause() {
        instance().jmMediaInterface.pause();
    }

    public static void start() {
        instance().jmMediaInterface.start();
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        // Applied now and reapplied on each prepare.
        applyVolume();
    }

    private void applyVolume() {
        if (mute) {
            jmMediaInterface.setVolume(0, 0);
        } else {
            jmMediaInterface.setVolume(1, 1);
        }
    }

    /**
     * 释放播放内核，保留数据源
     */
    public void releaseMediaPlayer() {
        currentVideoWidth = 0;
        currentVideoHeight = 0;
        jmMediaInterface.release();
    }

    public void prepare(String tag) {
        LogUtil.d("media prepare:" + tag);
        // Releasing first also zeroes the stored video size before the engine prepares again.
        releaseMediaPlayer();
        jmMediaInterface.prepare();
        try {
            if (savedSurfaceTexture != null) {
                // The previous Surface is released before a new one wraps the same texture.
                if (surface != null) {
                    surface.release();
                }
                surface = new Surface(savedSurfaceTexture);
                jmMediaInterface.setSurface(surface);
            }
            applyVolume();
        } catch (Throwable e) {
            // Errors while attaching the surface are logged, not thrown, so prepare returns
            // normally.
            LogUtil.e(e.toString());
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (savedSurfaceTexture == null) {
            // Only the first texture is kept, and only its arrival starts a prepare.
            savedSurfaceTexture = surfaceTexture;
            prepare("1");
        } else if (textureView != null) {
            // A later texture is replaced by the saved one, keeping the video frames in the view
            // now on screen.
            textureView.setSurfaceTexture(savedSurfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // False tells TextureView not to release the texture, so once one is saved it outlives its
        // view; true only while none is saved.
        return savedSurfaceTexture == null;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
