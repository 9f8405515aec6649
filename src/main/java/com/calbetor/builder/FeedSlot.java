/*
 * Parameters for a feed ad request, set through Builder and read-only once built: context, app id,
 * slot type, ad count, accepted image size, autoplay and mute. Builder values are copied at build
 * time, so one builder can produce several slots with different settings.
 */
package com.calbetor.builder;

import android.content.Context;

/**
 * 信息流广告请求参数。slotType 为 "fvideo" 时请求视频信息流，其它为图片信息流
 */
public class FeedSlot {
    private Context context;
    private String appId;
    private String slotType;
    private int count;
    private int adImageWidth;
    private int adImageHeight;
    private boolean auToPlay;
    private boolean mute;

    private FeedSlot(Builder builder) {
        this.context = builder.context;
        this.appId = builder.appId;
        this.slotType = builder.slotType;
        this.count = builder.count;
        this.adImageWidth = builder.adImageWidth;
        this.adImageHeight = builder.adImageHeight;
        this.auToPlay = builder.auToPlay;
        this.mute = builder.mute;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getSlotType() {
        return slotType;
    }

    public int getCount() {
        return count;
    }

    public int getAdImageWidth() {
        return adImageWidth;
    }

    public int getAdImageHeight() {
        return adImageHeight;
    }

    public boolean getAuToPlay() {
        return auToPlay;
    }

    public boolean getMute() {
        return mute;
    }

    public static class Builder {
        private Context context;
        private String appId;
        private String slotType;
        private int count = 1;// 一次间隙加载广告的个数
        private int adImageWidth;
        private int adImageHeight;
        /**
         * Autoplay defaults to on while mute defaults to off, so a slot built without either
         * setter reports autoplay true and mute false.
         */
        private boolean auToPlay = true;
        private boolean mute;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setSlotType(String slotType) {
            this.slotType = slotType;
            return this;
        }

        /**
         * Stored without a range check, so 0 or a negative count is passed on as is.
         */
        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        /**
         * Both sides stay 0 when this is not called.
         */
        public Builder setImageAcceptedSize(int width, int height) {
            this.adImageWidth = width;
            this.adImageHeight = height;
            return this;
        }

        public Builder setAuToPlay(boolean auToPlay) {
            this.auToPlay = auToPlay;
            return this;
        }

        public Builder setMute(boolean mute) {
            this.mute = mute;
            return this;
        }

        public FeedSlot build() {
            // Copies the builder's current values into a new slot.
            return new FeedSlot(this);
        }
    }
}
