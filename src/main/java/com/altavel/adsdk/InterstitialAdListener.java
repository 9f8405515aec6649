package com.altavel.adsdk;

/**
 * Callbacks from InterstitialAd; the string in onInterstitialAdFailed is an error code, a server
 * message or plain text.
 */
public interface InterstitialAdListener {

    void onInterstitialAdReady();

    void onInterstitialAdShow();

    void onInterstitialAdFailed(String error);

    void onInterstitialAdClose();
}
