/*
 * Runs ExampleActivity under Robolectric against a local AdServer and acts as the device would. A
 * shadow web view reports each load as finished. The test loop idles the main looper and launches
 * any activity the SDK started. Once a screen has been shown for 15 rounds, the loop completes a
 * found VideoView's playback, and at 40 rounds it closes that screen. The loop ends when the
 * example's step passes 7 or after 60 seconds of real time.
 */
package com.altavel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.calbetor.video.jmvideoplay.JMMediaManager;
import com.calbetor.video.jmvideoplay.JmvdMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import adserver.AdServer;

/**
 * Runs ExampleActivity under Robolectric against the ad-server stand-in, doing what a device would:
 * web pages finish loading, activities the SDK starts are launched, video surfaces appear and media
 * plays to its end. Run: mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleRun.LoadingWebView.class)
public class ExampleRun {

    /** A web view whose pages finish loading, as a device's would. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * The real WebView behind this shadow, passed to onPageFinished.
         */
        @RealObject
        WebView realView;

        /**
         * Keeps the base behaviour, then reports the page as finished with baseUrl as its URL.
         */
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            finish(baseUrl);
        }

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            finish(url);
        }

        /**
         * Posted rather than called directly, so onPageFinished runs after the load call returns,
         * when the test idles the main looper; with no WebViewClient set, nothing is reported.
         */
        private void finish(final String url) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getWebViewClient() != null) {
                        getWebViewClient().onPageFinished(realView, url);
                    }
                }
            });
        }
    }

    /**
     * VideoView found in the last launched activity; null once its completion has been sent or
     * when none was found.
     */
    private VideoView video;

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start(0);
        // Every media source reports a 3000 ms duration and no preparation delay, so players can
        // prepare without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("adserver", server.base());
        // setup() runs create, start and resume, so the banner request is made here.
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 60000;
        ActivityController<? extends Activity> shown = null;
        int shownFor = 0;
        // step reaches 8 only after the last ad's close has printed "done"; the deadline bounds a
        // run in which a callback never comes.
        while (app.step <= 7 && System.currentTimeMillis() < end) {
            // Each round runs main-looper work due within 200 ms, then sleeps 20 ms of real time
            // so work on other threads can post back.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            // Activities started from the application context and from the example activity are
            // both picked up, at most one per round.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started == null) {
                started = shadowOf(app).getNextStartedActivity();
            }
            // Intents with no component, such as a deep link's ACTION_VIEW, are not launched; a
            // launch resets the round count.
            if (started != null && started.getComponent() != null) {
                shown = launch(started);
                shownFor = 0;
            } else if (shown != null && shown.get().isFinishing()) {
                shown.pause().stop().destroy();
                shown = null;
            } else if (shown != null && ++shownFor == 15 && video != null) {
                shadowOf(video).getOnCompletionListener().onCompletion(null);
                video = null;
            } else if (shown != null && shownFor == 40 && JmvdMgr.getCurrentjmvd() != null) {
                ExampleActivity.print("user taps close on " + shown.get().getClass().getSimpleName());
                JmvdMgr.getCurrentjmvd().getCloseButton().performClick();
            } else if (shown != null && shownFor == 40) {
                ExampleActivity.print("user presses Back on " + shown.get().getClass().getSimpleName());
                shown.get().onBackPressed();
            }
        }
        server.stop();
    }

    /**
     * Builds and resumes the started activity, offers a video surface, and starts any VideoView it
     * contains by calling its prepared listener with a 3000 ms duration.
     */
    private ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        ExampleActivity.print("host starts " + intent.getComponent().getShortClassName());
        // asSubclass throws when the component is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // A 720 by 1280 surface is handed to the media manager, as a device would once a video
        // surface exists.
        JMMediaManager.instance().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        video = find(controller.get().getWindow().getDecorView());
        if (video != null) {
            shadowOf(video).setDuration(3000);
            shadowOf(video).getOnPreparedListener().onPrepared(null);
        }
        return controller;
    }

    /**
     * Depth-first walk of the view tree; returns the first VideoView met, or null.
     */
    private static VideoView find(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            VideoView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
