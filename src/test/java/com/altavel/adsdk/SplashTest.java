/*
 * Drives SplashAdView against the local test ad server in five cases: loading straight into a
 * container, loading first and showing on request, the ad size sent in the request body, the timed
 * dismissal of an adt 4 ad, and the six-second throttle on repeat loads. A shared listener appends
 * "show", "dismiss" or the failure code to events, and each test checks that list. setUp zeroes
 * AdManager.splashLastUpdate so each test starts outside the throttle window. Tests that point
 * Constants.X_HOST elsewhere call TestServer.get() afterwards to point it back.
 */
package com.altavel.adsdk;

import static com.altavel.adsdk.BannerTest.finishPage;
import static com.altavel.adsdk.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.FrameLayout;

import adserver.AdServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J3: the splash ad in both forms, adt 4 and the 6-second throttle. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private AdServer server;
    private Activity activity;
    private FrameLayout container;
    private final List<String> events = new ArrayList<>();
    /**
     * Failures are stored as their bare error string, so events can mix codes such as "3001" with
     * "show".
     */
    private final SplashAdListener listener = new SplashAdListener() {
        @Override
        public void onSplashAdShow() {
            events.add("show");
        }

        @Override
        public void onSplashAdDismiss() {
            events.add("dismiss");
        }

        @Override
        public void onSplashAdFailed(String error) {
            events.add(error);
        }
    };

    @Before
    public void setUp() {
        server = TestServer.get();
        // Zero puts the last accepted load far in the past, so the first load in each test is
        // never throttled.
        AdManager.splashLastUpdate = 0;
        // A fully set-up activity gives the splash a real window and context to attach its web
        // view to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @Test
    public void splashLoadsAndShowsInContainer() {
        SplashAdView splash = new SplashAdView(activity, container, "t3splash", listener);
        // frontWebView is set once the ad answer arrives; waitFor keeps idling the main looper
        // until then.
        waitFor(() -> splash.frontWebView != null);
        // The HTML handed to the web view includes the ad's landing path /lp/s1 from the server
        // data.
        assertTrue(shadowOf(splash.frontWebView).getLastLoadDataWithBaseURL().data.contains("/lp/s1"));
        // Completing the page load is what triggers the show: the view enters the container and
        // "show" is fired.
        finishPage(splash.frontWebView);
        assertSame(splash.frontWebView, container.getChildAt(0));
        assertEquals(Arrays.asList("show"), events);
        // After showing, the ad's page is asked for its show URL through a javascript: call.
        assertEquals("javascript:getShowUrl()", shadowOf(splash.frontWebView).getLastLoadedUrl());
    }

    @Test
    public void splashLoadsThenShowsOnRequest() {
        SplashAdView splash = new SplashAdView(activity, "t3splashb", listener);
        splash.loadAd(() -> events.add("loaded"));
        waitFor(() -> events.contains("loaded"));
        // Loading without a container attaches nothing; the view waits for showSplash.
        assertEquals(0, container.getChildCount());
        splash.showSplash(container);
        assertSame(splash.frontWebView, container.getChildAt(0));
        assertEquals(Arrays.asList("loaded", "show"), events);
    }

    @Test
    public void loadOnRequestAsksForTheSplashSize() throws Exception {
        List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
        // A one-off HTTP server on a free local port records each request body and answers no
        // fill.
        HttpServer x = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        x.createContext("/", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] b = "{\"res\":1,\"msg\":\"no fill\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        x.start();
        try {
            Constants.X_HOST = "http://127.0.0.1:" + x.getAddress().getPort();
            new SplashAdView(activity, "t3splashsize", listener).loadAd(null);
            // The single event is the no-fill failure, which shows the request has been sent and
            // answered.
            waitFor(() -> events.size() == 1);
            int size = AdSize.getFixSplash();
            // The trailing comma ensures the whole width value matched, not just a prefix of a
            // longer number.
            assertTrue(bodies.get(0), bodies.get(0).contains("\"adw\":" + AdSize.getAdWidth(size) + ","));
            assertTrue(bodies.get(0), bodies.get(0).contains("\"adh\":" + AdSize.getAdHeight(size) + ","));
        } finally {
            x.stop(0);
            // Points the SDK back at the shared test server after this one stops.
            TestServer.get();
        }
    }

    @Test
    public void adt4IsDismissedAfterFiveSeconds() {
        // The alternate server from BannerTest supplies the t3splash4 ad.
        Constants.X_HOST = BannerTest.altServer().base();
        SplashAdView splash = new SplashAdView(activity, container, "t3splash4", listener);
        waitFor(() -> splash.frontWebView != null);
        finishPage(splash.frontWebView);
        assertSame(splash.frontWebView, container.getChildAt(0));
        // At 4.9 s nothing has fired; the next 100 ms crosses 5 s and the ad dismisses itself with
        // "dismiss".
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertEquals(0, events.size());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("dismiss"), events);
        TestServer.get();
    }

    @Test
    public void secondLoadWithinSixSecondsFailsUnlessTheFirstFailed() {
        // a failed answer clears the stamp: the retry goes out
        Constants.X_HOST = server.base() + "/t";
        new SplashAdView(activity, container, "t3throttle", listener);
        waitFor(() -> events.size() == 1);
        assertEquals("3001", events.get(0));
        TestServer.get();
        // Right after the failure, a load with the same id is accepted and produces a view.
        SplashAdView second = new SplashAdView(activity, container, "t3throttle", listener);
        waitFor(() -> second.frontWebView != null);
        // an accepted request blocks the next for 6 s
        int requests = server.hits().size();
        // This third load comes within 6 s of an accepted one. It fails at once with 4001 and
        // sends no request, as the unchanged hit count shows.
        new SplashAdView(activity, "t3throttle", listener).loadAd(null);
        assertEquals(Arrays.asList("3001", "4001"), events);
        assertEquals(requests, server.hits().size());
        // Moving the stamp back by 6000 ms puts the last load at least 6 s ago, so the next load
        // goes out.
        AdManager.splashLastUpdate -= 6000;
        SplashAdView later = new SplashAdView(activity, "t3throttle", listener);
        later.loadAd(null);
        waitFor(() -> later.frontWebView != null);
    }
}
