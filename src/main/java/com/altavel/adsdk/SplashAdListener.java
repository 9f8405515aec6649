package com.altavel.adsdk;

/**
 * Callbacks from SplashAdView; the string in onSplashAdFailed can be an error code, a server
 * message or plain text.
 */
public interface SplashAdListener {

    void onSplashAdShow();

    void onSplashAdDismiss();

    void onSplashAdFailed(String error);
}
