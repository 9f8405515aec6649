package com.altavel.adsdk;

/**
 * Callbacks from AdView; the string in onAdError can be an error code, a server message or
 * plain text.
 */
public interface AdBannerListener {

    /**
     * 横幅广告展示
     * @param info what AdView passes when it shows an ad
     */
    void onAdShow(Object info);

    void onAdError(String error);
}
