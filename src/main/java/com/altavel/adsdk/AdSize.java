/*
 * Maps integer ad-size codes to pixel widths and heights and picks a size code from
 * DeviceInfo.screenWidth for interstitial, splash and banner slots. An unknown code yields 0 from
 * both lookups, and Size_NA (-1) marks a size not yet chosen.
 */
package com.altavel.adsdk;

import com.altavel.adsdk.info.DeviceInfo;

public final class AdSize {
    static final int Size_NA = -1;

    public static final int Size_320X50 = 2;
    public static final int Size_480X75 = 3;
    public static final int Size_640X100 = 4;
    public static final int Size_728X90 = 5;
    public static final int Size_960X150 = 6;

    public static final int Size_300X300 = 7;
    public static final int Size_300X250 = 8;
    public static final int Size_600X600 = 9;
    public static final int Size_600X500 = 10;
    public static final int Size_960X640 = 11;
    public static final int Size_1024X768 = 12;

    /**
     * Codes that share a width share a case, so 960X150 and 960X640 both give 960; any other code,
     * Size_NA included, returns 0.
     */
    public static int getAdWidth(int size){
        int width =0 ;
        switch (size){
            case Size_320X50:
                width = 320;
                break;
            case Size_480X75:
                width = 480;
                break;
            case Size_640X100:
                width = 640;
                break;
            case Size_728X90:
                width = 728;
                break;
            case Size_960X150:
            case Size_960X640:
                width = 960;
                break;
            case Size_300X300:
            case Size_300X250:
                width = 300;
                break;
            case Size_600X600:
            case Size_600X500:
                width = 600;
                break;
            case Size_1024X768:
                width = 1024;
                break;
        }
        return width;
    }

    /**
     * Each code has its own case here because heights differ even where widths match; unknown
     * codes return 0.
     */
    public static int getAdHeight(int size){
        int height = 0;
        switch (size){
            case Size_320X50:
                height = 50;
                break;
            case Size_480X75:
                height = 75;
                break;
            case Size_640X100:
                height = 100;
                break;
            case Size_728X90:
                height = 90;
                break;
            case Size_960X150:
                height = 150;
                break;
            case Size_960X640:
                height = 640;
                break;
            case Size_300X300:
                height = 300;
                break;
            case Size_300X250:
                height = 250;
                break;
            case Size_600X600:
                height = 600;
                break;
            case Size_600X500:
                height = 500;
                break;
            case Size_1024X768:
                height = 768;
                break;
        }
        return height;
    }

    /**
     * pickedSpare is always 300 more than nextSpare, so the final comparison never picks 300X300
     * and the result is 600X600 when screenWidth is at least 600, else 300X300: 720 gives 600X600,
     * 540 or an unset width of 0 gives 300X300.
     */
    public static int getFixInterstitial() {
        int nextSpare = DeviceInfo.screenWidth - 600;
        int pickedSpare = DeviceInfo.screenWidth - 300;

        int resultSize;

        if (pickedSpare < 0) {
            resultSize = AdSize.Size_300X300;
        } else if (nextSpare < 0) {
            resultSize = AdSize.Size_300X300;
        } else {
            if (pickedSpare <= nextSpare) {
                resultSize = AdSize.Size_300X300;
            } else {
                resultSize = AdSize.Size_600X600;
            }
        }

        return resultSize;
    }
    /**
     * With the same structure the result is 1024X768 when screenWidth is at least 1024, else
     * 960X640: 1080 gives 1024X768 and 1000 gives 960X640.
     */
    public static int getFixSplash() {
        int nextSpare = DeviceInfo.screenWidth - 1024;
        int pickedSpare = DeviceInfo.screenWidth - 960;

        int resultSize;

        if (pickedSpare < 0) {
            resultSize = AdSize.Size_960X640;
        } else if (nextSpare < 0) {
            resultSize = AdSize.Size_960X640;
        } else {
            if (pickedSpare <= nextSpare) {
                resultSize = AdSize.Size_960X640;
            } else {
                resultSize = AdSize.Size_1024X768;
            }
        }

        return resultSize;
    }
    public static int getFixAdBanner() {
        // pick the widest banner that still fits the screen
        int pickedSpare = DeviceInfo.screenWidth - 320;
        int resultSize = Size_320X50;

        int nextSpare = DeviceInfo.screenWidth - 480;
        // Each wider size is taken only if it still fits (spare 0 or more); for width 700, 480
        // leaves 220 and 640 leaves 60, while 728 does not fit, so the result is 640X100. Screens
        // under 320 still get 320X50.
        if (nextSpare >= 0 && pickedSpare > nextSpare) {
            resultSize = Size_480X75;
            pickedSpare = nextSpare;
        }

        nextSpare = DeviceInfo.screenWidth - 640;
        if (nextSpare >= 0 && pickedSpare > nextSpare) {
            resultSize = Size_640X100;
            pickedSpare = nextSpare;
        }

        nextSpare = DeviceInfo.screenWidth - 728;
        if (nextSpare >= 0 && pickedSpare > nextSpare) {
            resultSize = Size_728X90;
            pickedSpare = nextSpare;
        }

        nextSpare = DeviceInfo.screenWidth - 960;
        if (nextSpare >= 0 && pickedSpare > nextSpare) {
            // pickedSpare is not updated here because no wider size is checked after 960.
            resultSize = Size_960X150;
        }

        return resultSize;
    }

}
