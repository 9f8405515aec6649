/*
 * Builds the ad-switch animations that open a view vertically from its middle and close it back,
 * each lasting Constants.Anime_Duration.
 */
package com.altavel.adsdk.animation;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.altavel.adsdk.Constants;

/**
 * 眼睛: opens and closes from the middle, like an eyelid
 */
public class EyeAnime extends SwitchAnime {

    @Override
    public Animation getSwichInAnime(int adSize) {
        // Only Y scales, 0 to 1, while X stays 1; the 0.5 pivot relative to the view itself keeps
        // its centre fixed, so the top and bottom edges move apart evenly.
        Animation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(Constants.Anime_Duration);
        return animation;
    }

    @Override
    public Animation getSwitchOutAnime(int adSize) {
        Animation animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(Constants.Anime_Duration);
        return animation;
    }
}
