package com.altavel.adsdk;

import com.altavel.adsdk.info.NativeAdInfo;

/**
 * Callbacks from AdNative; the string in onAdFailed can be an error code, a server message or
 * plain text.
 */
public interface AdNativeListener {

    void onAdRecieved(String msg, NativeAdInfo info);

    void onAdFailed(String error);
}
