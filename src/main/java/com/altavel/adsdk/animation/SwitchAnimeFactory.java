/*
 * Maps an AnimeType code to a SwitchAnime instance, and can pick a random concrete code to feed
 * into that mapping.
 */
package com.altavel.adsdk.animation;

import java.util.Random;

/**
 * 动画工厂
 *
 */
public class SwitchAnimeFactory {

    public static SwitchAnime getSwitchAnimation(int type) {

        switch (type) {
            case AnimeType.Anime_TopToBottom:
                return new TranslateT2BAnime();
            case AnimeType.Anime_LeftToRight:
                return new TranslateL2RAnime();
            case AnimeType.Anime_Fade:
                return new FadeAnime();
            case AnimeType.Anime_Eyes:
                return new EyeAnime();
            // Any code not listed, including Anime_Random (1), falls back to the fade animation.
            default:
                return new FadeAnime();
        }

    }

    public static int randomAnimeType() {
        // nextInt(4) yields 0 to 3, so the result is 66 to 69 and Anime_Random is never returned.
        return AnimeType.Anime_Base_Type + new Random().nextInt(AnimeType.Anime_Type_Count);
    }

}
