/*
 * Runs LooadFeed against local ad servers: it loads rounds of JMobFeedAd objects for FeedSlot
 * requests, then checks ad fields, the single listener callback per round, and the tracking and
 * get.php requests each server counts. Three servers take part: the shared one from
 * TestServer.get(), plus alt and deep, started once from the ALT and DEEP answers. Tests aim
 * requests at one of them by switching Constants.X_HOST and put it back in finally blocks. Rec
 * implements both the load listener and the feed video listener, so one ordered list captures load
 * results and video events. Waits pair waitFor with settle, so a second, unexpected callback or
 * request is still caught.
 */
package com.calbetor.feed;

import static com.altavel.adsdk.TestServer.count;
import static com.altavel.adsdk.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.altavel.adsdk.AdActivity;
import com.altavel.adsdk.AdManager;
import com.altavel.adsdk.Constants;
import com.altavel.adsdk.DownloadService;
import com.altavel.adsdk.TestServer;
import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.net.ErrorCode;
import com.altavel.adsdk.utils.PreferencesHelper;
import com.calbetor.activity.AdVideoActivity;
import com.calbetor.builder.FeedSlot;
import com.calbetor.listener.OnFeedVideoListener;
import com.calbetor.video.jmvideoplay.JMMediaManager;
import com.calbetor.video.jmvideoplay.JMobVideoPlayer;
import com.calbetor.video.jmvideoplay.Jmvd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /** A second stand-in: no feed ad (no fill); an fvideo ad with flnum 2, isv2lpg 1, a web page and a deep link. */
    private static final String ALT = "{\"nofill\":{\"res\":1,\"msg\":\"no fill\"},\"ads\":{\"fvideo\":{\"res\":0,\"msg\":\"\","
            + "\"ad\":{\"adt\":1,\"title\":\"Web video\",\"txt\":\"Read\",\"img\":\"{base}/media/g1.png\",\"act\":1,\"clktype\":0,"
            + "\"lpg\":\"{base}/lp/g1\",\"dplink\":\"feedx://open\",\"click\":[\"{base}/t/clk?ad=g1\"],\"imp\":[\"{base}/t/imp?ad=g1\"],"
            + "\"ctrl\":{\"flnum\":2,\"noadnum\":5,\"noadwait\":1,\"isv2lpg\":1},\"adext\":{\"kt\":[\"{base}/t/kt?ad=g1\"]},"
            + "\"videoext\":{\"vurl\":\"{base}/media/g1.mp4\"}}}}}";
    /**
     * Started by the first setUp and kept up for the whole run; it only gets requests while X_HOST
     * points at alt.base().
     */
    private static AdServer alt;
    /** A third stand-in: a feed ad with a deep link no app opens and no landing page. */
    private static final String DEEP = "{\"nofill\":{\"res\":1,\"msg\":\"no fill\"},\"ads\":{\"feed\":{\"res\":0,\"msg\":\"\","
            + "\"ad\":{\"adt\":1,\"title\":\"Deep\",\"img\":\"{base}/media/d1.png\",\"act\":1,\"lpg\":\"\",\"dplink\":\"nowhere://open\","
            + "\"click\":[],\"imp\":[],\"ctrl\":{\"noadnum\":5,\"noadwait\":1}}}}}";
    /**
     * Started together with alt; one test counts its get.php requests to show that exactly one
     * reached it.
     */
    private static AdServer deep;

    /** Records the listener calls in order. */
    static class Rec implements LooadFeed.LooadFeedListener, OnFeedVideoListener {
        final List<String> ev = new ArrayList<>();
        /**
         * Set by the last onSuccess; it stays null when a round fails.
         */
        List<JMobFeedAd> ads;

        /**
         * The entry records the list size, so "ok:2" means two ads were delivered in one callback.
         */
        public void onSuccess(List<JMobFeedAd> list) { ev.add("ok:" + list.size()); ads = list; }
        public void onFail(String msg) { ev.add("fail:" + msg); }
        public void onFeedVideoClick(boolean flag, JMobFeedAd ad) { ev.add("click:" + flag); }
        public void onFeedVideoStart(boolean hasVs, JMobFeedAd ad) { ev.add("start:" + hasVs); }
        public void onFeedVideoShow(boolean hasImp, JMobFeedAd ad) { ev.add("show:" + hasImp); }
        public void onFeedVideoComplete(JMobFeedAd ad) { ev.add("complete"); }
        public void onFeedVideoErro(int what, int extra) { ev.add("error"); }
    }

    AdServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        app = RuntimeEnvironment.getApplication();
        // Synchronized on the class with a null check, so the two extra servers start only once
        // and are shared by every test.
        synchronized (FeedTest.class) {
            if (alt == null) {
                alt = TestServer.startWith(ALT);
                deep = TestServer.startWith(DEEP);
            }
        }
        // The host query (once per run) points X_HOST back at the main stand-in: let it land first.
        AdManager.getInstance().initAdManager(app, "feed-test");
        waitFor(() -> count(server, "/q/hq.php") > 0);
        settle();
    }

    @After
    public void tearDown() {
        TestServer.get();
        // Stops any feed video player still playing, so player state reached through Jmvd does not
        // carry over into the next test.
        Jmvd.releaseAllVideos();
    }

    /** Idles a little longer so that a second (wrong) callback or request would show. */
    static void settle() {
        // Uses wall-clock time rather than looper time because the servers answer on their own
        // threads; idling in a loop runs whatever they post back in the meantime.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    FeedSlot slot(String appId, String type, int count) {
        // A null type leaves the slot type unset, and "fvideo" asks for video ads. count is the
        // number of ads requested, which the server's flnum can replace.
        return new FeedSlot.Builder().setContext(app).setAppId(appId).setSlotType(type).setCount(count).build();
    }

    /** Loads one round and waits for its single callback. */
    Rec load(LooadFeed feed, FeedSlot slot) {
        Rec rec = new Rec();
        feed.initLoad(slot, rec);
        // Returns after the first entry, but only after settle, so a duplicate callback would
        // break the callers' exact-list asserts.
        waitFor(() -> !rec.ev.isEmpty());
        settle();
        return rec;
    }

    @Test
    public void imageFeedLoadsTheRoundAndDeliversItOnce() {
        // Baseline before the round: a count of 2 is expected to cost exactly two get.php
        // requests, one per ad.
        int gets = count(server, "/phone/get.php");
        Rec rec = load(new LooadFeed(), slot("feed-img", null, 2));
        assertEquals(Collections.singletonList("ok:2"), rec.ev);
        assertEquals(gets + 2, count(server, "/phone/get.php"));
        JMobFeedAd ad = rec.ads.get(0);
        assertEquals("Feed title", ad.getAdTitle());
        assertEquals("Feed text", ad.getAdDescription());
        assertEquals(server.base() + "/media/fi.png", ad.getAdIconUrl());
        // The ad carries three image URLs and is expected to report FEED_TYPE_GROUP; getAdUrl
        // returns the first of them.
        assertEquals(Arrays.asList(server.base() + "/media/f1.png", server.base() + "/media/f2.png",
                server.base() + "/media/f3.png"), ad.getAdUrls());
        assertEquals(server.base() + "/media/f1.png", ad.getAdUrl());
        assertEquals(JMobFeedAd.FEED_TYPE_GROUP, ad.getAdType());
        assertTrue(ad.isApp());
        assertEquals(server.base() + "/media/fi.png", ad.getAppInfoData().iconUrl);
        // The download URL is a click URL on the same server, not a direct file link.
        assertTrue(ad.getAppInfoData().downloadUrl.startsWith(server.base() + "/gdt/click"));
        assertEquals("com.example.app", ad.getAppInfoData().pkgName);
        assertNotNull(ad.getAdView());
        // Each ad gets its own view, and an image ad has no video player.
        assertTrue(ad.getAdView() != rec.ads.get(1).getAdView());
        assertNull(ad.getAdVideoPlayer());
    }

    @Test
    public void feedViewReportsImpressionOnceAndClickStartsTheDownload() {
        JMobFeedAd ad = load(new LooadFeed(), slot("feed-click", null, 1)).ads.get(0);
        // Baselines are taken because earlier tests may already have hit the same tracking URLs on
        // the shared server.
        int imps = count(server, "/t/imp?ad=f1");
        int clicks = count(server, "/t/clk?ad=f1&cid=c-123");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(ad.getAdView());
        // Showing the view sends one impression; the invalidate and settle then check that a
        // redraw does not send a second one.
        waitFor(() -> count(server, "/t/imp?ad=f1") == imps + 1);
        ad.getAdView().invalidate();
        settle();
        assertEquals(imps + 1, count(server, "/t/imp?ad=f1"));

        // The click URL is expected with cid=c-123 appended, and the click starts a
        // DownloadService with action "b".
        ad.getAdView().performClick();
        waitFor(() -> count(server, "/t/clk?ad=f1&cid=c-123") == clicks + 1);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("b", service.getStringExtra("action"));
        assertNull(shadowOf(app).getNextStartedService()); // one download, no gdService beside it
    }

    @Test
    public void clickOpensTheDeepLinkWhenResolvableElseTheLandingPage() {
        // X_HOST is switched only around the load, yet the later tracking still reaches alt,
        // because the ad's URLs come from alt's answer.
        String host = Constants.X_HOST;
        Constants.X_HOST = alt.base();
        Rec rec;
        try {
            rec = load(new LooadFeed(), slot("feed-web", "fvideo", 1));
        } finally {
            Constants.X_HOST = host;
        }
        JMobFeedAd ad = rec.ads.get(0);
        ad.getAdView().performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(alt.base() + "/lp/g1", page.getStringExtra("url"));
        waitFor(() -> count(alt, "/t/clk?ad=g1") == 1);

        Intent deep = new Intent(Intent.ACTION_VIEW, Uri.parse("feedx://open"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.feedx";
        info.activityInfo.name = "Main";
        // Once a resolver exists for the deep link, the next click starts that VIEW intent, and
        // the test waits for the kt URL rather than the click URL.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(deep, info);
        ad.getAdView().performClick();
        assertEquals(Uri.parse("feedx://open"), shadowOf(app).getNextStartedActivity().getData());
        waitFor(() -> count(alt, "/t/kt?ad=g1") == 1);

        // isv2lpg 1: a tap on the video is the click itself, not the detail page.
        JMobVideoPlayer player = ad.getAdVideoPlayer();
        player.setFeedVideoAdListenner(rec);
        player.textureViewContainer.performClick();
        // ok:2 comes from ALT's flnum 2 replacing the slot's count of 1; click:true is the only
        // video event recorded.
        assertEquals(Arrays.asList("ok:2", "click:true"), rec.ev);
        assertEquals(Uri.parse("feedx://open"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void videoFeedPlaysReportsAndOpensTheDetailPage() throws Exception {
        Rec rec = load(new LooadFeed(), slot("feed-video", "fvideo", 1));
        JMobFeedAd ad = rec.ads.get(0);
        assertEquals(JMobFeedAd.FEED_TYPE_VIDEO, ad.getAdType());
        JMobVideoPlayer player = ad.getAdVideoPlayer();
        // The field is read by reflection to check that the player was given a logo image.
        Field logo = Jmvd.class.getDeclaredField("mAdAroundLogo");
        logo.setAccessible(true);
        assertNotNull(((ImageView) logo.get(player)).getDrawable()); // the logo asset
        player.setFeedVideoAdListenner(rec);
        int vs = count(server, "/t/vs?ad=fv"), imp = count(server, "/t/imp?ad=fv"), vc = count(server, "/t/vc?ad=fv");
        // A 3000 ms clip with a preparation delay of 0, registered under the server's media URL so
        // that it matches the player's data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.base() + "/media/fv.mp4"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout box = new FrameLayout(activity);
        // A fixed 400 px height, with the surface below sized to match.
        box.addView(player, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 400));
        activity.setContentView(box);
        shadowOf(Looper.getMainLooper()).idle();
        JMMediaManager.instance().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Jmvd.CURRENT_STATE_PLAYING, player.currentState);
        // The progress timer runs in real time: stop it, let its first tick (at 0 s) land, and tick by hand at 1 s.
        player.cancelProgressTimer();
        settle();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // With the timer cancelled, this single tick plus idling past the 3000 ms length produces
        // exactly the start, show and complete entries asserted next.
        player.new ProgressTimerTask().run();
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("ok:1", "start:true", "show:true", "complete"), rec.ev);
        // One full play is expected to add exactly one vs, one imp and one vc request.
        waitFor(() -> count(server, "/t/vs?ad=fv") == vs + 1 && count(server, "/t/imp?ad=fv") == imp + 1
                && count(server, "/t/vc?ad=fv") == vc + 1);

        // Played again and tapped at second 1: the detail page opens; closing it reports the time played.
        player.startButton.performClick();
        JMMediaManager.instance().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 400);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(Jmvd.CURRENT_STATE_PLAYING, player.currentState);
        // Unlike the ALT ad's tap, this one opens AdVideoActivity with the AdEntity serialized
        // under "adentity" and no "fsv" extra.
        player.textureViewContainer.performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(AdVideoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Feed video", ((AdEntity) detail.getSerializableExtra("adentity")).title);
        assertNull(detail.getStringExtra("fsv"));
        int vi = count(server, "/t/vi?ad=fv");
        // Driving the detail activity through to destroy is what sends the vi report, counted
        // against the baseline taken just before.
        Robolectric.buildActivity(AdVideoActivity.class, detail).setup().pause().stop().destroy();
        waitFor(() -> count(server, "/t/vi?ad=fv") == vi + 1);
    }

    @Test
    public void backFromTheDetailPageGivesTheVideoBackToTheFeed() {
        JMobVideoPlayer player = load(new LooadFeed(), slot("feed-back", "fvideo", 1)).ads.get(0).getAdVideoPlayer();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.base() + "/media/fv.mp4"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout box = new FrameLayout(activity);
        box.addView(player, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 400));
        activity.setContentView(box);
        shadowOf(Looper.getMainLooper()).idle();
        JMMediaManager.instance().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 400);
        player.cancelProgressTimer();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // A tap after one second of play opens the detail page; its intent is then taken from the
        // shadow application to build that activity.
        player.textureViewContainer.performClick();

        ActivityController<AdVideoActivity> detail =
                Robolectric.buildActivity(AdVideoActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // After back and a full teardown, the player is expected back in its original box with its
        // ad still set, and a resume plays it again.
        detail.get().onBackPressed();
        detail.pause().stop().destroy();
        assertSame(box, player.getParent());
        assertNotNull(player.mAdEntity);
        // The feed's page resumes and so does its video.
        Jmvd.onPlayOnResume();
        assertEquals(Jmvd.CURRENT_STATE_PLAYING, player.currentState);
    }

    @Test
    public void aLaterRequestRefusedOrWithAnAdNoAppOpensStillDeliversTheAdsCollected() {
        // The rate limit is reached while the first answer is on its way.
        Rec limited = new Rec();
        new LooadFeed().initLoad(slot("feed-limit", null, 2), limited);
        // Written while the first request is still in flight: the round of two then yields one ad,
        // which is still delivered as ok:1 rather than as a failure.
        PreferencesHelper.getInstance(app).saveNcont("feed-limit", 5);
        waitFor(() -> !limited.ev.isEmpty());
        settle();
        assertEquals(Collections.singletonList("ok:1"), limited.ev);

        // The second request goes to the stand-in whose ad no app opens.
        String host = Constants.X_HOST;
        Rec rec = new Rec();
        new LooadFeed().initLoad(slot("feed-deep", null, 2), rec);
        // The switch happens after initLoad has started, so the round mixes both servers: exactly
        // one get.php reaches deep, and the round still ends in ok:1.
        Constants.X_HOST = deep.base();
        try {
            waitFor(() -> !rec.ev.isEmpty());
            settle();
        } finally {
            Constants.X_HOST = host;
        }
        assertEquals(Collections.singletonList("ok:1"), rec.ev);
        assertEquals(1, count(deep, "/phone/get.php"));
    }

    @Test
    public void refusedAndFailedRoundsEndInOnFail() {
        LooadFeed feed = new LooadFeed();
        Rec rec = new Rec();
        // Each invalid call fails at once, which is why the list is checked without any waiting; a
        // count of 0 gives "request num limit".
        feed.initLoad(null, rec);
        feed.initLoad(slot("", null, 1), rec);
        // Built without setContext, so the slot has no context.
        feed.initLoad(new FeedSlot.Builder().setAppId("feed-fail").build(), rec);
        feed.initLoad(slot("feed-fail", null, 0), rec);
        assertEquals(Arrays.asList("fail:feedSlot is null.", "fail:" + ErrorCode.APPID_ERRO.getMessage(),
                "fail:context is null.", "fail:request num limit"), rec.ev);

        String host = Constants.X_HOST;
        try {
            Constants.X_HOST = alt.base();
            int gets = count(alt, "/phone/get.php");
            // ALT has no feed entry, so its nofill message becomes the failure, after both
            // requests of the count-2 round.
            assertEquals(Collections.singletonList("fail:no fill"), load(feed, slot("feed-nofill", null, 2)).ev);
            assertEquals(gets + 2, count(alt, "/phone/get.php"));

            // Loopback port 1 is expected to refuse the connection; the failure text is not fixed,
            // so only its presence after "fail:" is checked.
            Constants.X_HOST = "http://127.0.0.1:1";
            List<String> ev = load(feed, slot("feed-down", null, 2)).ev;
            assertEquals(1, ev.size());
            assertTrue(ev.get(0).length() > "fail:".length());
        } finally {
            Constants.X_HOST = host;
        }
    }

    @Test
    public void chainTakesServerFlnumGoesOnAfterAFailureAndLoadsAgain() {
        String host = Constants.X_HOST;
        LooadFeed feed = new LooadFeed();
        Rec rec = new Rec();
        int altGets = count(alt, "/phone/get.php"), gets = count(server, "/phone/get.php");
        try {
            // flnum 2 from the server replaces the slot's count 1.
            Constants.X_HOST = alt.base();
            assertEquals(Collections.singletonList("ok:2"), load(new LooadFeed(), slot("feed-flnum", "fvideo", 1)).ev);
            assertEquals(altGets + 2, count(alt, "/phone/get.php"));
            // Only the first request of this round goes to the stand-in without a feed ad.
            feed.initLoad(slot("feed-chain", null, 3), rec);
        } finally {
            Constants.X_HOST = host;
        }
        waitFor(() -> !rec.ev.isEmpty());
        settle();
        // The chain goes on past alt's no-fill answer with two requests to the shared server, so
        // three requests yield ok:2.
        assertEquals(Collections.singletonList("ok:2"), rec.ev);
        assertEquals(altGets + 3, count(alt, "/phone/get.php"));
        assertEquals(gets + 2, count(server, "/phone/get.php"));

        // loadAgain repeats the count-3 round, now entirely on the shared server, giving ok:3 and
        // three more get.php requests.
        feed.loadAgain();
        waitFor(() -> rec.ev.size() == 2);
        settle();
        assertEquals(Arrays.asList("ok:2", "ok:3"), rec.ev);
        assertEquals(gets + 5, count(server, "/phone/get.php"));
    }
}
