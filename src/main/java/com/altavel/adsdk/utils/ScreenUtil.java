package com.altavel.adsdk.utils;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen sizes in pixels and box sizes for a given aspect ratio.
 */
public class ScreenUtil {

    /** A landscape 16:9 box (width:height). */
    public static final int RATIO_TYPE_16_9 = 1;
    /** A portrait 9:16 box (width:height). */
    public static final int RATIO_TYPE_9_16 = 2;

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Height of a box of the given width and ratio, e.g. 1600 wide at 16:9 gives 900.
     */
    public static int getHeightForWidth(int width, int ratioType) {
        if (ratioType == RATIO_TYPE_9_16) {
            return width * 16 / 9;
        }
        return width * 9 / 16;
    }

    /**
     * Width of a box of the given height and ratio, e.g. 1600 high at 9:16 gives 900.
     */
    public static int getWidthFromHeight(int height, int ratioType) {
        if (ratioType == RATIO_TYPE_16_9) {
            return height * 16 / 9;
        }
        return height * 9 / 16;
    }

    public static boolean isLandScape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
