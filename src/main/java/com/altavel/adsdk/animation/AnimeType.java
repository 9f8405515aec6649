/*
 * Holds integer animation type codes; the four concrete codes run consecutively from
 * Anime_Base_Type, so base plus count spans exactly 66 to 69.
 */
package com.altavel.adsdk.animation;

/**
 * 动画类型
 *
 */
public final class AnimeType {
    /*****随机*/
    public final static int Anime_Random = 1;

    /*****从上到下*/
    public final static int Anime_TopToBottom = 66;
    /*****从左到右*/
    public final static int Anime_LeftToRight = 67;
    /*****淡入*/
    public final static int Anime_Fade = 68;
    /*****眼睛*/
    public final static int Anime_Eyes = 69;

    public final static int Anime_Base_Type = 66;
    public final static int Anime_Type_Count = 4;


}
