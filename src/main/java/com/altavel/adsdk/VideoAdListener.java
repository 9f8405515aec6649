/*
 * Host callbacks for video ad events; VideoAd itself calls onVideoAdAdd, onVideoAdReady and
 * onVideoAdFailed.
 */
package com.altavel.adsdk;

public interface VideoAdListener {


    void onVideoAdReady();

    void onVideoAdStart();

    void onVideoAdProgress(int current, int total);
    void onVideoAdFailed(String errorMessage);
    void onVideoAdComplete();
    void onVideoAdClose();
    void onVideoAdAdd();


}
