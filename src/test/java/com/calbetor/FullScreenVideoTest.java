/*
 * Tests the full-screen video flow. LoadFullScreenVideo requests an ad, caches its media and
 * reports ready. Showing starts AdVideoActivity, or AdLandScapeVideoActivity on a landscape
 * screen, whose Jmvd player plays the cached file through JMMediaManager. Rec records the listener
 * calls as strings. open() builds the started activity, registers the cached path with
 * ShadowMediaPlayer and gives the media manager a surface so playback begins. A second server,
 * alt, is started once and kept in a static field to serve a click-resolve answer. tearDown
 * releases all players, clears JmvdMgr's full-screen state and points Constants back at the main
 * server, since these static settings outlive each test.
 */
package com.calbetor;

import static com.altavel.adsdk.TestServer.count;
import static com.altavel.adsdk.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.altavel.adsdk.AdActivity;
import com.altavel.adsdk.Constants;
import com.altavel.adsdk.DownloadService;
import com.altavel.adsdk.TestServer;
import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.utils.MD5Util;
import com.calbetor.activity.AdLandScapeVideoActivity;
import com.calbetor.activity.AdVideoActivity;
import com.calbetor.activity.BaseActivity;
import com.calbetor.builder.AdSlot;
import com.calbetor.fullscreenvideo.LoadFullScreenVideo;
import com.calbetor.listener.OnFullScreenVideoAdListener;
import com.calbetor.video.jmvideoplay.JMMediaManager;
import com.calbetor.video.jmvideoplay.Jmvd;
import com.calbetor.video.jmvideoplay.JmvdMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;

/** Full-screen video ad (LoadFullScreenVideo, AdVideoActivity, the player) against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenVideoTest {

    /** Records the listener calls in order. */
    static class Rec implements OnFullScreenVideoAdListener {
        final List<String> ev = Collections.synchronizedList(new ArrayList<String>());
        /**
         * The activity passed to the close callback, compared with the shown activity.
         */
        Activity closed;

        public void onFullScreenVideoAdReady() { ev.add("ready"); }
        public void onFullScreenVideoAdFail(String msg) { ev.add("fail:" + msg); }
        public void onFullScreenVideoAdShow() { ev.add("show"); }
        public void onFullScreenVideolAdClick(boolean first) { ev.add("click:" + first); }
        public void onFullScreenVideoAdComplete() { ev.add("complete"); }
        public void onFullScreenVideoAdClose(Activity a) { ev.add("close"); closed = a; }
    }

    /** A second stand-in whose click resolve gives a link that takes the click point. */
    private static final String ALT = "{\"gdt\":{\"ret\":0,\"data\":{\"dstlink\":\"{base}/dl/app.apk?x=IT_CLK_PNT_DOWN_X\",\"clickid\":\"c-9\"}},"
            + "\"nofill\":{\"res\":1,\"msg\":\"no fill\"},\"ads\":{}}";
    private static AdServer alt;

    AdServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        app = RuntimeEnvironment.getApplication();
        // The class lock makes sure the alt server is started only once for all tests.
        synchronized (FullScreenVideoTest.class) {
            if (alt == null) {
                alt = TestServer.startWith(ALT);
            }
        }
    }

    @After
    public void tearDown() {
        // Releases every player and clears JmvdMgr's full-screen state, so the next test starts
        // without a current player.
        Jmvd.releaseAllVideos();
        JmvdMgr.clearFullScreenVideo();
        TestServer.get();
    }

    /** Waits until the stand-in has had one more request containing part than in before. */
    void waitForHit(List<String> before, String part) {
        // before must be the hit list captured earlier; the wait ends once the server has more
        // matching requests than that list.
        waitFor(() -> count(server, part) > count(before, part));
    }

    /**
     * Returns after the first listener event, which is "ready" or a failure.
     */
    Rec load(String appId, boolean autoPlay) {
        Rec rec = new Rec();
        LoadFullScreenVideo.getInstance().loadFullScreenVideoAd(
                new AdSlot.Builder().setContext(app).setAppId(appId).build(), autoPlay, rec);
        waitFor(() -> !rec.ev.isEmpty());
        return rec;
    }

    String cachedPath() {
        // Same cache naming as the download: DL_PATH plus the MD5 of the media URL /media/y.mp4.
        return new File(DownloadService.DL_PATH + MD5Util.getMD5(server.base() + "/media/y.mp4")).getAbsolutePath();
    }

    /** Builds the activity the SDK started and lets its player's surface appear. */
    ActivityController<? extends Activity> open(int durationMs) throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The SDK marks its launch intent with an "fsv" extra.
        assertEquals("fsv", intent.getStringExtra("fsv"));
        // Without this entry, ShadowMediaPlayer could not prepare the cached path; durationMs
        // becomes the video's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // The class is read from the intent, so the portrait or landscape activity is built,
        // whichever the SDK chose.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Playback waits for a surface; handing one over lets the media manager open the file, and
        // the idle runs what it posts.
        JMMediaManager.instance().onSurfaceTextureAvailable(new SurfaceTexture(false), 720, 1280);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** The landing page's web view in the activity's views. */
    static WebView webView(View v) {
        // Depth-first search that returns the first WebView found, or null.
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** One second of play and one tick of the player's progress timer. */
    static void tick(Jmvd player) {
        // Advances the clock by 1 s, runs one ProgressTimerTask by hand, then idles so the UI
        // updates it posts take effect.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        player.new ProgressTimerTask().run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadCachesTheVideoAndReportsReady() {
        int gets = count(server, "/phone/get.php");
        Rec rec = load("fsv-load", false);
        // Exactly one event: a successful load reports "ready" once and nothing else.
        assertEquals(Collections.singletonList("ready"), rec.ev);
        assertEquals(gets + 1, count(server, "/phone/get.php"));
        assertTrue(new File(cachedPath()).length() > 0);
        // A loaded ad stays ready until it is shown.
        assertTrue(LoadFullScreenVideo.getInstance().isFullScreenVideoReady());
    }

    @Test
    public void loadFailsOnBadSlotsNoFillTransportErrorsAndAfterFiveFailures() throws Exception {
        LoadFullScreenVideo lf = LoadFullScreenVideo.getInstance();
        Rec rec = new Rec();
        // A null slot, a slot without an app id and a slot without a context each fail at once,
        // with the messages in that order.
        lf.loadFullScreenVideoAd(null, rec);
        lf.loadFullScreenVideoAd(new AdSlot.Builder().setContext(app).build(), rec);
        lf.loadFullScreenVideoAd(new AdSlot.Builder().setAppId("fsv-bad").build(), rec);
        assertEquals(Arrays.asList("fail:adSlot null.", "fail:APPID不能为空", "fail:context null"), rec.ev);

        // A second load while one is in flight is refused.
        Rec busy = new Rec();
        AdSlot slot = new AdSlot.Builder().setContext(app).setAppId("fsv-busy").build();
        // The second call comes while the first is in flight and fails at once with "loading
        // video"; the first later reports ready.
        lf.loadFullScreenVideoAd(slot, busy);
        lf.loadFullScreenVideoAd(slot, busy);
        waitFor(() -> busy.ev.size() == 2);
        assertEquals(Arrays.asList("fail:loading video", "ready"), busy.ev);

        // An unreachable server gives the transport's message.
        Constants.X_HOST = "http://127.0.0.1:1";
        Rec down = load("fsv-down", false);
        // Requires a non-empty message after "fail:".
        assertTrue(down.ev.get(0), down.ev.get(0).startsWith("fail:") && down.ev.get(0).length() > 5);

        // A server without the slot answers {"res":1,"msg":"no fill"}; after five failures in a row
        // the sixth load is refused with 4000 without a request.
        AdServer empty = TestServer.startWith("{\"hq\":{\"ret\":0,\"hvapi\":\"{base}\",\"hxapi\":\"{base}\"},"
                + "\"gdt\":{},\"nofill\":{\"res\":1,\"msg\":\"no fill\"},\"ads\":{}}");
        try {
            Constants.X_HOST = empty.base();
            // HQ_URL is pointed at the empty server too, so no request for this slot reaches the
            // main server.
            Constants.HQ_URL = empty.base() + "/q/hq.php?";
            for (int i = 0; i < 5; i++) {
                assertEquals(Collections.singletonList("fail:no fill"), load("fsv-nofill", false).ev);
            }
            // After five failures in a row, the sixth load is refused with 4000.
            assertEquals(Collections.singletonList("fail:4000"), load("fsv-nofill", false).ev);
            // Confirms that the refused sixth load sent no request.
            assertEquals(5, count(empty, "/phone/get.php"));
        } finally {
            empty.stop();
        }
    }

    @Test
    public void showPlaysReportsCountsDownCompletesAndCloses() throws Exception {
        Rec rec = load("fsv-show", false);
        List<String> before = server.hits();
        LoadFullScreenVideo.getInstance().showFullScreenVideoAd(app);
        // Showing consumes the loaded ad.
        assertFalse(LoadFullScreenVideo.getInstance().isFullScreenVideoReady());
        ActivityController<? extends Activity> c = open(10000);
        assertTrue(c.get() instanceof AdVideoActivity);
        Jmvd player = JmvdMgr.getCurrentjmvd();
        assertEquals(Jmvd.CURRENT_STATE_PLAYING, player.currentState);
        assertEquals(Arrays.asList("ready", "show"), rec.ev);
        // The video start tracker is sent once playback begins.
        waitForHit(before, "/t/vs?ad=y");

        // The countdown (delaytc 5) shows the close button on the 6th timer tick; the timer's own
        // first tick may already have run, the rest are driven by hand.
        View close = player.getCloseButton();
        // Stops the player's own timer so the test drives each tick itself.
        player.cancelProgressTimer();
        shadowOf(Looper.getMainLooper()).idle();
        int ticks = 0;
        // The cap of 10 ticks ends the loop if the button never appears.
        while (close.getVisibility() != View.VISIBLE && ticks < 10) {
            tick(player);
            ticks++;
        }
        assertTrue("ticks " + ticks, ticks == 5 || ticks == 6);
        // The impression is reported by the time the close button shows.
        waitForHit(before, "/t/imp?ad=y");

        // The activity's pause and resume pause and resume the player.
        c.pause();
        assertEquals(Jmvd.CURRENT_STATE_PAUSE, player.currentState);
        assertFalse(JMMediaManager.instance().jmMediaInterface.isPlaying());
        c.resume();
        assertEquals(Jmvd.CURRENT_STATE_PLAYING, player.currentState);
        assertTrue(JMMediaManager.instance().jmMediaInterface.isPlaying());

        // With 10 s of media and 5 or 6 s already played, 5 more seconds reach the end and fire
        // "complete".
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("ready", "show", "complete"), rec.ev);
        waitForHit(before, "/t/vc?ad=y");
        // Clicking the close button fires "close" with the shown activity.
        close.performClick();
        assertEquals(Arrays.asList("ready", "show", "complete", "close"), rec.ev);
        assertTrue(rec.closed == c.get());
        c.pause().stop().destroy();
        // Destroying the activity clears the current player.
        assertNull(JmvdMgr.getCurrentjmvd());
    }

    @Test
    public void clicksDownloadOpenTheLandingPageOrTheDeepLinkAndReleaseReportsPlayTime() throws Exception {
        Rec rec = load("fsv-click", false);
        List<String> before = server.hits();
        LoadFullScreenVideo.getInstance().showFullScreenVideoAd(app);
        ActivityController<? extends Activity> c = open(10000);
        Jmvd player = JmvdMgr.getCurrentjmvd();
        ViewGroup cover = player.mCoverContainer;
        View clickArea = null;
        // The click area is the child of the cover whose class is exactly View, not a subclass.
        for (int i = 0; i < cover.getChildCount(); i++) {
            if (cover.getChildAt(i).getClass() == View.class) clickArea = cover.getChildAt(i);
        }
        // Two seconds of play give the release report below a played time to send.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);

        // act 2 with an APK link: the download service gets the link.
        clickArea.performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // The download is handed to DownloadService with action "b".
        assertEquals("b", service.getStringExtra("action"));
        assertNull(shadowOf(app).getNextStartedService()); // one download, no gdService beside it
        // The click tracker is sent for the download click.
        waitForHit(before, "/t/lc?ad=y");

        // A web landing page opens in AdActivity.
        player.mAdEntity.act = 0;
        player.mAdEntity.lpg = server.base() + "/lp/y";
        clickArea.performClick();
        // The page is started from the activity, so it is read from the activity's shadow.
        Intent page = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.base() + "/lp/y", page.getStringExtra("url"));

        // A deep link an installed app can open is opened instead.
        player.mAdEntity.dplink = "exampleapp://open";
        // Makes the deep link resolvable, so the click opens it in place of the landing page.
        TestServer.resolvable("exampleapp://open");
        clickArea.performClick();
        assertEquals(Uri.parse("exampleapp://open"), shadowOf(c.get()).getNextStartedActivity().getData());
        // Only the first click reports true; later clicks report false.
        assertEquals(Arrays.asList("ready", "show", "click:true", "click:false", "click:false"), rec.ev);

        // Leaving after 2 s of play reports the played time.
        c.pause().stop().destroy();
        // The play-time tracker is sent when the activity is torn down.
        waitForHit(before, "/t/vi?ad=y");
    }

    @Test
    public void theLandingPageAsksTheUserBeforeSharingTheLocation() throws Exception {
        load("fsv-geo", false);
        LoadFullScreenVideo.getInstance().showFullScreenVideoAd(app);
        ActivityController<? extends Activity> c = open(10000);
        // The landing page's WebView is found by searching the window's view tree.
        WebView web = webView(c.get().getWindow().getDecorView());
        List<Boolean> granted = new ArrayList<>();
        // The callback only records whether the origin was allowed.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(server.base(),
                (origin, allow, retain) -> granted.add(allow));
        // Nothing is granted until the user answers the dialog.
        assertTrue(granted.isEmpty());
        // The positive button grants the location, and the idle runs the resulting callback.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(true), granted);
        c.pause().stop().destroy();
    }

    @Test
    public void landscapeClickResolvesTheLinkWithTheAdsNoxyAndFinishReportsTheClose() throws Exception {
        // A landscape configuration makes the SDK choose the landscape activity.
        RuntimeEnvironment.setQualifiers("land");
        // With autoPlay set, the load itself starts the activity; showFullScreenVideoAd is not
        // called.
        load("fsv-land", true);
        ActivityController<? extends Activity> c = open(10000);
        assertTrue(c.get() instanceof AdLandScapeVideoActivity);
        List<String> before = server.hits();

        // noxy 1: the resolved link's click point is the unknown value -999.
        AdEntity ad = JmvdMgr.getCurrentjmvd().mAdEntity;
        // Edits the live ad entity so the next click goes through the click-resolve path.
        ad.clktype = 1;
        ad.noxy = 1;
        // Points the click at alt, whose answer carries the dstlink with the click-point
        // placeholder.
        ad.lpg = alt.base() + "/gdt/click";
        WebView web = webView(c.get().getWindow().getDecorView());
        // A URL load in the landing page counts as a click and starts resolving ad.lpg.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, alt.base() + "/lp/d");
        // The resolved download link is written back into ad.lpg.
        waitFor(() -> ad.lpg.contains("/dl/"));
        // ALT's IT_CLK_PNT_DOWN_X placeholder is replaced in the stored link.
        assertEquals(alt.base() + "/dl/app.apk?x=-999", ad.lpg);

        ((BaseActivity) c.get()).finishActivity();
        // Finishing through BaseActivity sends the close tracker.
        waitForHit(before, "/t/lx?ad=y");
        c.pause().stop().destroy();
    }

    @Test
    public void autoPlayOpensTheLandscapeActivityOnALandscapeScreen() throws Exception {
        RuntimeEnvironment.setQualifiers("land");
        Rec rec = load("fsv-auto", true);
        ActivityController<? extends Activity> c = open(10000);
        assertTrue(c.get() instanceof AdLandScapeVideoActivity);
        // Auto play reports "ready" and then "show" without a separate show call.
        assertEquals(Arrays.asList("ready", "show"), rec.ev);
        // The player is already playing once the activity opens.
        assertEquals(Jmvd.CURRENT_STATE_PLAYING, JmvdMgr.getCurrentjmvd().currentState);
        c.pause().stop().destroy();
    }
}
