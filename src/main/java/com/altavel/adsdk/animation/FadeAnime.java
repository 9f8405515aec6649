/*
 * Builds the ad-switch pair that fades a view in from alpha 0 to 1 and out from 1 to 0, each over
 * Constants.Anime_Duration, leaving position and size untouched.
 */
package com.altavel.adsdk.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.altavel.adsdk.Constants;

/**
 * 淡入淡出
 */
public class FadeAnime extends SwitchAnime {

    @Override
    public Animation getSwichInAnime(int adSize) {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(Constants.Anime_Duration);
        return animation;
    }

    @Override
    public Animation getSwitchOutAnime(int adSize) {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(Constants.Anime_Duration);
        return animation;
    }
}
