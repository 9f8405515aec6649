package com.altavel.adsdk;

/**
 * Told by the video ad's activity when the user taps the video to open its landing page.
 */
public interface OnVideoLPGListener {

    void onLPGClick();
}
