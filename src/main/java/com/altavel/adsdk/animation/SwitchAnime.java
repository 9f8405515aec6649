package com.altavel.adsdk.animation;

import android.view.animation.Animation;

/**
 * 广告切换动画: the in and out animations for an ad size
 */
public abstract class SwitchAnime {

    public abstract Animation getSwichInAnime(int adSize);

    public abstract Animation getSwitchOutAnime(int adSize);
}
