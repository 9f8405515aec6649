/*
 * Singleton that keeps weak references to feed video players in registration order. Each check
 * pauses the current list player once less than half of it is visible. It then resumes a player it
 * paused itself, or starts the first visible, idle, auto-play list player that has not completed.
 * Players are tracked in the sets by hashCode, pause and start gate check, and check never starts
 * a video while the current one from JmvdMgr is playing or preparing.
 */
package com.calbetor.video.jmvideoplay.AutoPlay;

import android.graphics.Rect;

import com.calbetor.video.jmvideoplay.JMMediaManager;
import com.calbetor.video.jmvideoplay.Jmvd;
import com.calbetor.video.jmvideoplay.JmvdMgr;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 信息流视频自动播放：列表中可见的自动播放视频开始播放，移出屏幕时暂停
 */
public class AutoPlayManager {
    private static AutoPlayManager instance;
    /**
     * Weak references let players be collected; cleared entries are dropped only by unregister.
     */
    private final List<WeakReference<Jmvd>> players = new ArrayList<>();
    /* 播放完成的视频不再自动播放 */
    private final Set<Integer> completed = new HashSet<>();
    /* 由自动播放暂停的视频，可见时恢复 */
    private final Set<Integer> autoPaused = new HashSet<>();
    private boolean paused = false;

    public static synchronized AutoPlayManager getInstance() {
        if (instance == null) {
            instance = new AutoPlayManager();
        }
        return instance;
    }

    /**
     * Duplicates are found by identity, so registering the same player twice keeps one entry.
     */
    public void register(Jmvd jmvd) {
        for (WeakReference<Jmvd> ref : players) {
            if (ref.get() == jmvd) return;
        }
        players.add(new WeakReference<>(jmvd));
    }

    public void unregister(Jmvd jmvd) {
        Iterator<WeakReference<Jmvd>> it = players.iterator();
        while (it.hasNext()) {
            Jmvd j = it.next().get();
            if (j == null || j == jmvd) it.remove();
        }
    }

    /**
     * 恢复自动播放
     */
    public void start() {
        paused = false;
        // Clears the pause and checks immediately so a visible video can start.
        check();
    }

    /**
     * 暂停自动播放（进入详情页或用户暂停）
     */
    public void pause() {
        // Only stops future checks; a video already playing keeps playing.
        paused = true;
    }

    /**
     * 页面不可见，已自动暂停的视频不再自动恢复
     */
    public void stop() {
        autoPaused.clear();
    }

    /**
     * 用户点击了列表视频的播放按钮，该视频交由用户控制
     */
    public void onVideoPause() {
        Jmvd current = JmvdMgr.getCurrentjmvd();
        if (current != null) {
            // Removing the hash means check will not resume this video on its own.
            autoPaused.remove(current.hashCode());
        }
    }

    public void changeVideoCurrentState(int videoHash, boolean isCompleted) {
        if (isCompleted) {
            completed.add(videoHash);
        } else {
            completed.remove(videoHash);
        }
    }

    /**
     * 检查可见性，暂停移出屏幕的视频，播放第一个可见的视频
     */
    public void check() {
        if (paused) return;
        Jmvd current = JmvdMgr.getCurrentjmvd();
        boolean currentIsList = current != null && isRegistered(current);
        // Only a registered player in list mode is paused here; one shown full screen keeps
        // playing even when its list slot is off screen.
        if (currentIsList && current.currentState == Jmvd.CURRENT_STATE_PLAYING && !isVisible(current)) {
            JMMediaManager.pause();
            current.onStatePause();
            autoPaused.add(current.hashCode());
        }
        if (current != null && (current.currentState == Jmvd.CURRENT_STATE_PLAYING
                || current.currentState == Jmvd.CURRENT_STATE_PREPARING)) {
            return;
        }
        // Iterates a copy of the list, so changes to players during the loop don't affect it.
        for (WeakReference<Jmvd> ref : new ArrayList<>(players)) {
            Jmvd jmvd = ref.get();
            if (jmvd == null || !jmvd.isAutoPlay() || jmvd.currentScreen != Jmvd.SCREEN_WINDOW_LIST
                    || !isVisible(jmvd)) {
                continue;
            }
            if (jmvd == current && jmvd.currentState == Jmvd.CURRENT_STATE_PAUSE
                    && autoPaused.remove(jmvd.hashCode())) {
                JMMediaManager.start();
                jmvd.onStatePlaying();
                return;
            }
            if (jmvd.currentState == Jmvd.CURRENT_STATE_NORMAL && !completed.contains(jmvd.hashCode())) {
                jmvd.startVideo();
                return;
            }
        }
    }

    private boolean isRegistered(Jmvd jmvd) {
        for (WeakReference<Jmvd> ref : players) {
            if (ref.get() == jmvd) return jmvd.currentScreen == Jmvd.SCREEN_WINDOW_LIST;
        }
        return false;
    }

    /**
     * 一半以上在屏幕上算可见
     */
    private boolean isVisible(Jmvd jmvd) {
        Rect rect = new Rect();
        // Example: a 200 px player with 100 px on screen counts as visible, but not with 99 px; a
        // zero-height player never does.
        return jmvd.isShown() && jmvd.getHeight() > 0 && jmvd.getGlobalVisibleRect(rect)
                && rect.height() * 2 >= jmvd.getHeight();
    }
}
