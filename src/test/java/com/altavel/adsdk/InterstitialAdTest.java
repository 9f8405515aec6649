/*
 * Exercises InterstitialAd from load to close, with requests going to /phone/get.php on the test
 * server. The ad's WebView is read from the private frontWebView field, and its load is finished
 * by hand. Every listener callback is appended as a word to the synchronized events list, and each
 * test asserts the whole sequence as one string. showInterstitialAd starts InterstitialAdActivity,
 * which tests build from the started Intent and then drive through pause, stop and destroy.
 * AdManager.interstLastUpdate is zeroed before each test and set by hand to move the request
 * throttle's window.
 */
package com.altavel.adsdk;

import static com.altavel.adsdk.TestServer.count;
import static com.altavel.adsdk.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.webview.WZAdWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    /**
     * Synchronized so the list can be appended to and read from different threads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final InterstitialAdListener listener = new InterstitialAdListener() {
        public void onInterstitialAdReady() { events.add("ready"); }
        public void onInterstitialAdShow() { events.add("show"); }
        public void onInterstitialAdFailed(String error) { events.add("failed " + error); }
        public void onInterstitialAdClose() { events.add("close"); }
    };
    private AdServer server;
    private Activity activity;

    @Before
    public void setUp() {
        server = TestServer.get();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Zero puts the last accepted request far outside the throttle window, so each test's
        // first load is sent.
        AdManager.interstLastUpdate = 0;
    }

    private InterstitialAd newAd(String appid) {
        InterstitialAd ad = new InterstitialAd(activity, appid);
        ad.setInterstitialAdListener(listener);
        return ad;
    }

    /** The page the ad is loading; Robolectric's WebView never finishes a load by itself. */
    private static WebView page(InterstitialAd ad) {
        // A reflection failure becomes an AssertionError, so the helper need not declare a checked
        // exception.
        try {
            Field f = InterstitialAd.class.getDeclaredField("frontWebView");
            f.setAccessible(true);
            return (WebView) f.get(ad);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void finishLoad(WebView page) {
        shadowOf(page).getWebViewClient().onPageFinished(page, "");
    }

    /** Loads an ad through the stand-in and finishes its page. */
    private WebView loadReady(InterstitialAd ad) {
        WebView old = page(ad);
        ad.loadInterstitialAd();
        // Waits for a new WebView, not just a non-null one, so a page from an earlier load is not
        // finished by mistake.
        waitFor(() -> page(ad) != null && page(ad) != old);
        finishLoad(page(ad));
        return page(ad);
    }

    private ActivityController<InterstitialAdActivity> open(Intent started) {
        assertNotNull(started);
        assertEquals(InterstitialAdActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(InterstitialAdActivity.class, started).setup();
    }

    @Test
    public void loadsShowsAndClosesAnInterstitial() throws Exception {
        InterstitialAd ad = newAd("t4-interst");
        // Shown before any load: the activity has no content, finishes and reports nothing.
        ad.showInterstitialAd(activity);
        ActivityController<InterstitialAdActivity> empty = open(shadowOf(activity).getNextStartedActivity());
        assertTrue(empty.get().isFinishing());
        empty.pause().stop().destroy();
        // An empty show reports neither show nor close.
        assertEquals("[]", events.toString());

        int before = count(server, "/phone/get.php");
        WebView page = loadReady(ad);
        // One load sends exactly one request.
        assertEquals(before + 1, count(server, "/phone/get.php"));
        assertEquals("[ready]", events.toString());
        assertTrue(ad.isInterstitialAdReady());

        int imps = count(server, "/t/imp?ad=i1");
        ad.showInterstitialAd(activity);
        ActivityController<InterstitialAdActivity> shown = open(shadowOf(activity).getNextStartedActivity());
        ViewGroup root = (ViewGroup) ((ViewGroup) shown.get().findViewById(android.R.id.content)).getChildAt(0);
        assertSame(page, root.getChildAt(0));
        assertEquals("[ready, show]", events.toString());
        // Showing uses up the ready ad.
        assertFalse(ad.isInterstitialAdReady());
        waitFor(() -> count(server, "/t/imp?ad=i1") == imps + 1);

        root.getChildAt(root.getChildCount() - 1).performClick(); // the close button
        assertTrue(shown.get().isFinishing());
        shown.pause().stop().destroy();
        assertEquals("[ready, show, close]", events.toString());
    }

    @Test
    public void pushInterstitialShowsTheGivenAdOnceItsPageLoads() throws Exception {
        InterstitialAd ad = newAd("t4-push");
        AdEntity entity = new AdEntity();
        entity.html = "<html><body>push</body></html>";
        entity.imp.add(server.base() + "/t/imp?ad=push1");
        // Started from the application context, so the started Intent must carry
        // FLAG_ACTIVITY_NEW_TASK, as checked below.
        ad.showPushInterstitialAd(RuntimeEnvironment.getApplication(), entity);
        // Nothing starts until the pushed page has finished loading.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        WebView page = page(ad);
        finishLoad(page);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<InterstitialAdActivity> shown = open(started);
        ViewGroup root = (ViewGroup) ((ViewGroup) shown.get().findViewById(android.R.id.content)).getChildAt(0);
        assertSame(page, root.getChildAt(0));
        // The imp reported is the pushed entity's own URL, exactly once.
        waitFor(() -> count(server, "/t/imp?ad=push1") == 1);
        shown.pause().stop().destroy();
        // A push gives no ready or show callback, only close when the activity is destroyed.
        assertEquals("[close]", events.toString());

        // The push page has its own client: a later load on the same instance still reports ready.
        loadReady(ad);
        assertEquals("[close, ready]", events.toString());
        assertTrue(ad.isInterstitialAdReady());
    }

    @Test
    public void throttleAndInFlightStateRejectLoads() throws Exception {
        InterstitialAd first = newAd("t4-throttle");
        int sent = count(server, "/phone/get.php");
        first.loadInterstitialAd();
        // Another instance within 6 s of the last accepted request: 4001.
        InterstitialAd second = newAd("t4-throttle2");
        // 5000 ms ago lies inside the 6 s window.
        AdManager.interstLastUpdate = System.currentTimeMillis() - 5000;
        second.loadInterstitialAd();
        // Past the window, but this instance's own request is in flight: 4004, and show does nothing.
        AdManager.interstLastUpdate = System.currentTimeMillis() - 6500;
        first.loadInterstitialAd();
        first.showInterstitialAd(activity);
        assertEquals("[failed 4001, failed 4004]", events.toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The other instance, past the window, is sent.
        second.loadInterstitialAd();
        // sent + 2 counts the first load and this one; the two rejected loads sent nothing.
        waitFor(() -> count(server, "/phone/get.php") >= sent + 2);
        // Once its page has loaded, the first instance may load again.
        waitFor(() -> page(first) != null);
        finishLoad(page(first));
        // Zeroed again because the second instance's accepted request moved the last-update time
        // forward.
        AdManager.interstLastUpdate = 0;
        first.loadInterstitialAd();
        waitFor(() -> count(server, "/phone/get.php") >= sent + 3);
        // The single ready comes from finishing the first instance's page; the later requests are
        // checked only by count.
        assertEquals("[failed 4001, failed 4004, ready]", events.toString());
    }

    @Test
    public void noFillFailsAndFreesTheState() throws Exception {
        // Its nofill answer has res 1 and a message, yet the interstitial reports "3000" rather
        // than the message, unlike the banner.
        AdServer empty = TestServer.startWith(
                "{\"hq\":{\"ret\":1},\"nofill\":{\"res\":1,\"msg\":\"no fill\"},\"ads\":{}}");
        try {
            InterstitialAd ad = newAd("t4-nofill");
            shadowOf(Looper.getMainLooper()).idle(); // lets a pending host query answer before the host is changed
            Constants.X_HOST = empty.base();
            ad.loadInterstitialAd();
            waitFor(() -> events.size() == 1);
            assertEquals("[failed 3000]", events.toString());
            assertFalse(ad.isInterstitialAdReady());

            // A second load is sent and fails the same way instead of with "4004", showing the
            // failure freed the in-flight state.
            AdManager.interstLastUpdate = 0;
            ad.loadInterstitialAd();
            waitFor(() -> events.size() == 2);
            assertEquals("[failed 3000, failed 3000]", events.toString());
        } finally {
            // In finally, so a failed assertion still stops this server.
            empty.stop();
            TestServer.get();
        }
    }

    @Test
    public void downloadClickInThePageClosesTheShownAd() throws Exception {
        InterstitialAd ad = newAd("t4-dlclick");
        WebView page = loadReady(ad);
        ad.showInterstitialAd(activity);
        ActivityController<InterstitialAdActivity> shown = open(shadowOf(activity).getNextStartedActivity());
        assertFalse(shown.get().isFinishing());

        String apk = server.base() + "/dl/app.apk";
        ((WZAdWebView) page).getAd().lpg = apk;
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, apk);
        // Runs work the click posted to the main looper before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.get().isFinishing());
        shown.pause().stop().destroy();
        assertEquals("[ready, show, close]", events.toString());
    }
}
