/*
 * Parameters for a full-screen video ad request: context, app id, mute flag and accepted image
 * width and height, set through Builder and read-only afterwards. No value is checked, so anything
 * not set stays null, false or 0.
 */
package com.calbetor.builder;

import android.content.Context;

/**
 * 全屏视频广告请求参数
 */
public class AdSlot {
    private Context context;
    private String appId;
    private boolean mute;
    private int adImageWidth;
    private int adImageHeight;

    private AdSlot(Builder builder) {
        this.context = builder.context;
        this.appId = builder.appId;
        this.mute = builder.mute;
        this.adImageWidth = builder.adImageWidth;
        this.adImageHeight = builder.adImageHeight;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public boolean getMute() {
        return mute;
    }

    public int getAdImageWidth() {
        return adImageWidth;
    }

    public int getAdImageHeight() {
        return adImageHeight;
    }

    /**
     * Chained setters return the same builder, which can be reused since build only copies the
     * current values.
     */
    public static class Builder {
        private Context context;
        private String appId;
        private boolean mute;
        private int adImageWidth;
        private int adImageHeight;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setMute(boolean mute) {
            this.mute = mute;
            return this;
        }

        /**
         * Width and height are set together and stored exactly as given.
         */
        public Builder setImageAcceptedSize(int width, int height) {
            this.adImageWidth = width;
            this.adImageHeight = height;
            return this;
        }

        public AdSlot build() {
            // Each call makes a new slot; later setter calls leave slots already built unchanged.
            return new AdSlot(this);
        }
    }
}
