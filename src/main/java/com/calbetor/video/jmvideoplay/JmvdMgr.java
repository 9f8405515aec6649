/*
 * Static registry of the active players: a first-floor player, an optional second-floor player and
 * the full-screen video ad player. getCurrentjmvd picks from them in that order: full-screen ad
 * first, then second floor, then first floor. Media callbacks are delivered to the player it
 * returns.
 */
package com.calbetor.video.jmvideoplay;

/**
 * 当前播放器管理：第一层（正在播放）、第二层（全屏/小窗）和全屏视频广告的播放器
 */
public class JmvdMgr {
    private static Jmvd FIRST_FLOOR_JMVD;
    private static Jmvd SECOND_FLOOR_JMVD;
    private static Jmvd FULL_SCREEN_VIDEO;

    public static Jmvd getFirstFloor() {
        return FIRST_FLOOR_JMVD;
    }

    public static void setFirstFloor(Jmvd jmvd) {
        FIRST_FLOOR_JMVD = jmvd;
    }

    public static Jmvd getSecondFloor() {
        return SECOND_FLOOR_JMVD;
    }

    public static void setSecondFloor(Jmvd jmvd) {
        SECOND_FLOOR_JMVD = jmvd;
    }

    /**
     * 全屏视频广告的播放器，页面打开时由getCurrentjmvd取得
     */
    public static void setFullScreenVideo(Jmvd jmvd) {
        FULL_SCREEN_VIDEO = jmvd;
    }

    public static void clearFullScreenVideo() {
        // The first floor is cleared too when it points at the same ad player, so no stale
        // reference stays behind.
        if (FIRST_FLOOR_JMVD != null && FIRST_FLOOR_JMVD == FULL_SCREEN_VIDEO) {
            FIRST_FLOOR_JMVD = null;
        }
        FULL_SCREEN_VIDEO = null;
    }

    public static Jmvd getCurrentjmvd() {
        if (FULL_SCREEN_VIDEO != null) {
            return FULL_SCREEN_VIDEO;
        }
        if (SECOND_FLOOR_JMVD != null) {
            return SECOND_FLOOR_JMVD;
        }
        return FIRST_FLOOR_JMVD;
    }

    public static void completeAll(String tag) {
        // Second floor is completed before first and both are set to null; the full-screen ad
        // player is left alone.
        if (SECOND_FLOOR_JMVD != null) {
            SECOND_FLOOR_JMVD.onCompletion();
            SECOND_FLOOR_JMVD = null;
        }
        if (FIRST_FLOOR_JMVD != null) {
            FIRST_FLOOR_JMVD.onCompletion();
            FIRST_FLOOR_JMVD = null;
        }
    }
}
