/*
 * Builds the ad-switch pair that slides views from top to bottom, each over
 * Constants.Anime_Duration, with X held still.
 */
package com.altavel.adsdk.animation;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.altavel.adsdk.Constants;

/**
 * 从上到下
 */
public class TranslateT2BAnime extends SwitchAnime {

    @Override
    public Animation getSwichInAnime(int adSize) {
        // The deltas are fractions of the view's own height, so the view starts one full height
        // above and ends in place.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(Constants.Anime_Duration);
        return animation;
    }

    @Override
    public Animation getSwitchOutAnime(int adSize) {
        // Moves the view from its place to one full height down, so it leaves entirely.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(Constants.Anime_Duration);
        return animation;
    }
}
