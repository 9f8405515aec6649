/*
 * Runs each of the SDK's ad types in turn from one activity and prints every listener call with
 * its arguments. onCreate points the SDK's server addresses at the "adserver" extra when it is
 * given, builds a vertical layout with a splash area on top, and calls next. next starts an ad
 * type according to the step counter. Each type's listener then calls next again once that ad has
 * closed, failed or been shown, so each type starts from a callback of the one before it. The step
 * field is read from outside to tell how far the run has got, and it reaches 8 when "done" is
 * printed.
 */
package com.altavel.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.altavel.adsdk.AdBannerListener;
import com.altavel.adsdk.AdNative;
import com.altavel.adsdk.AdNativeListener;
import com.altavel.adsdk.AdView;
import com.altavel.adsdk.Constants;
import com.altavel.adsdk.InterstitialAd;
import com.altavel.adsdk.InterstitialAdListener;
import com.altavel.adsdk.SplashAdListener;
import com.altavel.adsdk.SplashAdView;
import com.altavel.adsdk.VideoAd;
import com.altavel.adsdk.VideoAdListener;
import com.altavel.adsdk.info.NativeAdInfo;
import com.calbetor.builder.AdSlot;
import com.calbetor.builder.FeedSlot;
import com.calbetor.feed.JMobFeedAd;
import com.calbetor.feed.LooadFeed;
import com.calbetor.fullscreenvideo.LoadFullScreenVideo;
import com.calbetor.listener.OnFullScreenVideoAdListener;

import java.util.List;

/**
 * An app's part, and no more: each ad type used as an app would use it, one after the other, each
 * listener call printed with what it received. The Intent extra "adserver" is the ad server's address
 * (the stand-in in stubs/ when run by ExampleRun).
 */
public class ExampleActivity extends Activity {

    /**
     * App id passed to every ad request below.
     */
    private static final String APPID = "example-app";

    /**
     * Root vertical column; the banner container and the feed ad views are appended below the
     * splash area as they arrive.
     */
    private LinearLayout layout;
    /**
     * First child of the layout, so the splash ad shows at the top.
     */
    private FrameLayout splashContainer;
    /**
     * Kept in a field so the listener can show the same ad once it reports ready.
     */
    private InterstitialAd interstitialAd;
    /**
     * Index of the next ad type to start, package-private so ExampleRun can poll it; every next
     * call adds one, even past the last case.
     */
    int step;

    /**
     * The prefix tells the example's output apart from other console output.
     */
    static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * The three Constants are rewritten before next starts the first ad, so requests made
     * afterwards go to the given server; without the extra they keep their values. HQ_URL gets a
     * path and a trailing "?" appended, while the other two get the bare address.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String server = getIntent().getStringExtra("adserver");
        if (server != null) {
            Constants.HQ_URL = server + "/q/hq.php?";
            Constants.X_HOST = server;
            Constants.V_HOST = server;
        }
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        splashContainer = new FrameLayout(this);
        // -1 is MATCH_PARENT for the width; the splash area is 600 px high.
        layout.addView(splashContainer, new LinearLayout.LayoutParams(-1, 600));
        setContentView(layout);
        // Starts step 0, the banner; from here on, listener callbacks drive everything.
        next();
    }

    /** Starts the next ad type once the one before it has had its say. */
    void next() {
        // Post-increment picks the case by the value before the call. For example, the first call
        // sees 0, runs banner and leaves step at 1; the eighth call sees 7, falls to default and
        // leaves step at 8.
        switch (step++) {
            case 0:
                banner();
                break;
            case 1:
                splash();
                break;
            case 2:
                interstitial();
                break;
            case 3:
                video();
                break;
            case 4:
                nativeAd();
                break;
            case 5:
                feed();
                break;
            case 6:
                fullScreenVideo();
                break;
            default:
                print("done");
        }
    }

    /**
     * The banner moves the sequence on when it shows or fails. The AdView stays in the layout
     * afterwards, inside a 150 px high container under the splash area.
     */
    private void banner() {
        AdView adView = new AdView(this, APPID);
        adView.setAdListener(new AdBannerListener() {
            @Override
            public void onAdShow(Object info) {
                print("banner onAdShow " + info);
                next();
            }

            @Override
            public void onAdError(String error) {
                print("banner onAdError " + error);
                next();
            }
        });
        FrameLayout bannerContainer = new FrameLayout(this);
        bannerContainer.addView(adView);
        layout.addView(bannerContainer, new LinearLayout.LayoutParams(-1, 150));
    }

    /**
     * The splash ad fills splashContainer. Showing or failing moves on, while dismissal only
     * prints, so the next ad starts without waiting for the splash to go away.
     */
    private void splash() {
        new SplashAdView(this, splashContainer, APPID, new SplashAdListener() {
            @Override
            public void onSplashAdShow() {
                print("splash onSplashAdShow");
                next();
            }

            @Override
            public void onSplashAdDismiss() {
                print("splash onSplashAdDismiss");
            }

            @Override
            public void onSplashAdFailed(String error) {
                print("splash onSplashAdFailed " + error);
                next();
            }
        });
    }

    /**
     * Loads first and shows on ready; the sequence moves on when the interstitial is closed or
     * fails, not when it shows.
     */
    private void interstitial() {
        interstitialAd = new InterstitialAd(this, APPID);
        interstitialAd.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialAdReady() {
                print("interstitial onInterstitialAdReady");
                interstitialAd.showInterstitialAd(ExampleActivity.this);
            }

            @Override
            public void onInterstitialAdShow() {
                print("interstitial onInterstitialAdShow");
            }

            @Override
            public void onInterstitialAdFailed(String error) {
                print("interstitial onInterstitialAdFailed " + error);
                next();
            }

            @Override
            public void onInterstitialAdClose() {
                print("interstitial onInterstitialAdClose");
                next();
            }
        });
        interstitialAd.loadInterstitialAd();
    }

    /**
     * Uses the VideoAd singleton: init registers the listener, loadVideoAd fetches the ad, and
     * ready starts playback. Close or failure moves on, while start, progress, complete and add
     * only print.
     */
    private void video() {
        VideoAd.getInstance().init(this, APPID, new VideoAdListener() {
            @Override
            public void onVideoAdReady() {
                print("video onVideoAdReady");
                VideoAd.getInstance().playVideoAd();
            }

            @Override
            public void onVideoAdStart() {
                print("video onVideoAdStart");
            }

            @Override
            public void onVideoAdProgress(int current, int total) {
                print("video onVideoAdProgress " + current + "/" + total);
            }

            @Override
            public void onVideoAdFailed(String errorMessage) {
                print("video onVideoAdFailed " + errorMessage);
                next();
            }

            @Override
            public void onVideoAdComplete() {
                print("video onVideoAdComplete");
            }

            @Override
            public void onVideoAdClose() {
                print("video onVideoAdClose");
                next();
            }

            @Override
            public void onVideoAdAdd() {
                print("video onVideoAdAdd");
            }
        });
        VideoAd.getInstance().loadVideoAd();
    }

    /**
     * The same listener goes to init and to loadAdNativeData. On receipt, the ad's index is
     * reported as displayed and then clicked, and the four numbers after the index are passed as
     * they are.
     */
    private void nativeAd() {
        AdNativeListener listener = new AdNativeListener() {
            @Override
            public void onAdRecieved(String msg, NativeAdInfo info) {
                print("native onAdRecieved " + msg + " title=" + info.getTitle() + " img=" + info.getImage_url());
                AdNative.getInstance().onDisplay(info.getIndex());
                AdNative.getInstance().setOnClickListener(info.getIndex(), 10, 20, 11, 21);
                print("native displayed and clicked");
                next();
            }

            @Override
            public void onAdFailed(String error) {
                print("native onAdFailed " + error);
                next();
            }
        };
        AdNative.getInstance().init(this, APPID, listener);
        AdNative.getInstance().loadAdNativeData(listener);
    }

    /**
     * Asks for a count of 2 feed ads. On success, each returned ad's view is appended 200 px high
     * and the sequence moves on once, however many ads came; with an empty list only the count is
     * printed.
     */
    private void feed() {
        FeedSlot slot = new FeedSlot.Builder().setContext(this).setAppId(APPID).setCount(2).build();
        new LooadFeed().initLoad(slot, new LooadFeed.LooadFeedListener() {
            @Override
            public void onSuccess(List<JMobFeedAd> ads) {
                print("feed onSuccess " + ads.size() + " ads");
                for (JMobFeedAd ad : ads) {
                    print("feed ad title=" + ad.getAdTitle() + " images=" + ad.getAdUrls());
                    layout.addView(ad.getAdView(), new LinearLayout.LayoutParams(-1, 200));
                }
                next();
            }

            @Override
            public void onFail(String errorCode) {
                print("feed onFail " + errorCode);
                next();
            }
        });
    }

    /**
     * Loads, then shows on ready with this activity. The close callback gets the activity that
     * showed the video, and finishing it ends that screen before next runs; with step already at
     * 7, that call prints "done".
     */
    private void fullScreenVideo() {
        AdSlot slot = new AdSlot.Builder().setContext(this).setAppId(APPID).build();
        LoadFullScreenVideo.getInstance().loadFullScreenVideoAd(slot, new OnFullScreenVideoAdListener() {
            @Override
            public void onFullScreenVideoAdReady() {
                print("full-screen video onFullScreenVideoAdReady");
                LoadFullScreenVideo.getInstance().showFullScreenVideoAd(ExampleActivity.this);
            }

            @Override
            public void onFullScreenVideoAdFail(String msg) {
                print("full-screen video onFullScreenVideoAdFail " + msg);
                next();
            }

            @Override
            public void onFullScreenVideoAdShow() {
                print("full-screen video onFullScreenVideoAdShow");
            }

            @Override
            public void onFullScreenVideolAdClick(boolean isFirstClick) {
                print("full-screen video onFullScreenVideolAdClick " + isFirstClick);
            }

            @Override
            public void onFullScreenVideoAdComplete() {
                print("full-screen video onFullScreenVideoAdComplete");
            }

            @Override
            public void onFullScreenVideoAdClose(Activity activity) {
                print("full-screen video onFullScreenVideoAdClose " + activity.getClass().getSimpleName());
                activity.finish();
                next();
            }
        });
    }
}
