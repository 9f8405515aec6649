/*
 * Static helpers for the player UI: the ad logo image views and a three-layer progress drawable.
 * They also keep saved playback positions per URL in SharedPreferences, find the Activity behind a
 * Context to reach its window or orientation, and format times.
 */
package com.calbetor.video.jmvideoplay;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.altavel.adsdk.utils.PicUtils;

import java.util.Locale;

/**
 * 播放器工具
 */
public final class JMUtils {
    /**
     * Name of the preferences file for saved positions; each entry is keyed by url.toString().
     */
    private static final String PROGRESS_SP = "JMVD_PROGRESS";

    public static int generateViewId() {
        return View.generateViewId();
    }

    /**
     * 带背景的广告LOGO
     */
    public static ImageView getLogo(Context context) {
        ImageView logo = getLogoNoBg(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x33000000);
        // GradientDrawable radii are in raw pixels, so this corner stays 6 px at every density.
        bg.setCornerRadius(6);
        logo.setBackground(bg);
        return logo;
    }

    public static ImageView getLogoNoBg(Context context) {
        ImageView logo = new ImageView(context);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImageDrawable(PicUtils.loadLogoImageFromAsserts(context, 0));
        return logo;
    }

    /**
     * 横向进度条：背景、缓冲进度、播放进度
     */
    public static Drawable getProgressDrawable(Context context) {
        // ProgressBar finds the layers by the ids set below. It draws the background whole and
        // clips the buffer layer and the played layer from the left according to their levels.
        Drawable[] layers = new Drawable[]{new ColorDrawable(0x33ffffff),
                new ClipDrawable(new ColorDrawable(0x66ffffff), Gravity.LEFT, ClipDrawable.HORIZONTAL),
                new ClipDrawable(new ColorDrawable(0xff137dde), Gravity.LEFT, ClipDrawable.HORIZONTAL)};
        LayerDrawable drawable = new LayerDrawable(layers);
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.secondaryProgress);
        drawable.setId(2, android.R.id.progress);
        return drawable;
    }

    public static long getSavedProgress(Context context, Object url) {
        // When saving is switched off or the input is missing this returns 0, so playback starts
        // from the beginning.
        if (!Jmvd.SAVE_PROGRESS || context == null || url == null) return 0;
        SharedPreferences sp = context.getSharedPreferences(PROGRESS_SP, Context.MODE_PRIVATE);
        return sp.getLong(url.toString(), 0);
    }

    public static void saveProgress(Context context, Object url, long progress) {
        if (!Jmvd.SAVE_PROGRESS || context == null || url == null) return;
        SharedPreferences sp = context.getSharedPreferences(PROGRESS_SP, Context.MODE_PRIVATE);
        // apply stores the value in memory at once and writes to disk in the background.
        sp.edit().putLong(url.toString(), progress).apply();
    }

    public static Window getWindow(Context context) {
        Activity activity = scanForActivity(context);
        return activity == null ? null : activity.getWindow();
    }

    /**
     * Unwraps ContextWrapper base contexts recursively until an Activity turns up; returns null
     * for a chain without one, such as the application context.
     */
    public static Activity scanForActivity(Context context) {
        if (context == null) return null;
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    public static void setRequestedOrientation(Context context, int orientation) {
        Activity activity = scanForActivity(context);
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    /**
     * mm:ss，一小时以上 hh:mm:ss
     */
    public static String stringForTime(long timeMs) {
        // Zero and negative times both show as 00:00.
        if (timeMs <= 0) {
            return "00:00";
        }
        // Example: 3725000 ms gives 3725 s, seconds 5, minutes 62 % 60 = 2, hours 1, shown as
        // 01:02:05; 65000 ms shows as 01:05, and fractions of a second are dropped.
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
