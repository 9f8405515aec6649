/*
 * Tests the VideoAd singleton against the local test ad server in three cases: a load that
 * downloads and caches the media, then plays it in InterstitialAdActivity; the rules on which app
 * id may play and how often; and a download that fails its checksum. Listener calls are recorded
 * as short strings in a synchronized list. Playback is driven by hand through ShadowVideoView's
 * listeners. Tracking URLs are counted on the server before and after, so each test checks its own
 * requests despite hits left by other tests.
 */
package com.altavel.adsdk;

import static com.altavel.adsdk.TestServer.count;
import static com.altavel.adsdk.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.altavel.adsdk.utils.MD5Util;
import com.altavel.adsdk.video.VideoPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final VideoAdListener listener = new VideoAdListener() {
        public void onVideoAdReady() { events.add("ready"); }
        public void onVideoAdStart() { events.add("start"); }
        public void onVideoAdProgress(int current, int total) { events.add("progress " + current + "/" + total); }
        public void onVideoAdFailed(String errorMessage) { events.add("failed " + errorMessage); }
        public void onVideoAdComplete() { events.add("complete"); }
        public void onVideoAdClose() { events.add("close"); }
        public void onVideoAdAdd() { events.add("add"); }
    };
    private AdServer server;
    private Application app;

    @Before
    public void setUp() {
        server = TestServer.get();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Takes the next activity the app started, or null if none, and checks that any started
     * activity is InterstitialAdActivity.
     */
    private Intent started() {
        Intent it = shadowOf(app).getNextStartedActivity();
        if (it != null) {
            assertEquals(InterstitialAdActivity.class.getName(), it.getComponent().getClassName());
        }
        return it;
    }

    @Test
    public void loadsCachesAndPlaysAVideoAd() {
        VideoAd video = VideoAd.getInstance().init(app, "t4-video", listener);
        // A baseline count, because the shared server keeps hits from earlier tests.
        int requests = count(server, "/phone/video.php");
        video.loadVideoAd();
        waitFor(() -> events.contains("ready"));
        // "add" is fired before "ready".
        assertEquals("[add, ready]", events.toString());
        assertEquals(requests + 1, count(server, "/phone/video.php"));
        // The media is cached in DownloadService.DL_PATH under the MD5 of its full URL.
        File cached = new File(DownloadService.DL_PATH + MD5Util.getMD5(server.base() + "/media/v1.mp4"));
        assertTrue(cached.length() > 0);

        // Baselines for the start, 5-second progress, complete and impression trackers, compared
        // after playback.
        int vs = count(server, "/t/vs?ad=v1"), pt = count(server, "/t/pt?ad=v1&s=5");
        int vc = count(server, "/t/vc?ad=v1"), vi = count(server, "/t/vi?ad=v1");
        video.playVideoAd();
        Intent it = started();
        // The activity is started with FLAG_ACTIVITY_NEW_TASK, as needed when starting from the
        // application context.
        assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<InterstitialAdActivity> shown = Robolectric.buildActivity(InterstitialAdActivity.class, it).setup();
        // The player is the first child of the activity's root layout inside android.R.id.content.
        ViewGroup root = (ViewGroup) ((ViewGroup) shown.get().findViewById(android.R.id.content)).getChildAt(0);
        VideoPlayerView player = (VideoPlayerView) root.getChildAt(0);
        ShadowVideoView view = shadowOf(player.getVideoView());
        // Plays the cached file rather than streaming the media URL.
        assertEquals(cached.getAbsolutePath(), view.getVideoPath());

        // The 15000 ms duration and the seek to 5000 ms surface as "progress 5/15", in whole
        // seconds.
        view.setDuration(15000);
        view.getOnPreparedListener().onPrepared(null);
        player.getVideoView().seekTo(5000);
        waitFor(() -> events.contains("progress 5/15"));
        view.getOnCompletionListener().onCompletion(null);
        // Destroying the activity produces the "close" event.
        shown.pause().stop().destroy();
        String seen = events.toString();
        // Only the two ends are checked because the number of progress events in between can vary.
        assertTrue(seen, seen.startsWith("[add, ready, start, ") && seen.endsWith(", progress 5/15, complete, close]"));
        // Each tracker fires once, including the progress tracker for s=5.
        waitFor(() -> count(server, "/t/vs?ad=v1") == vs + 1 && count(server, "/t/pt?ad=v1&s=5") == pt + 1
                && count(server, "/t/vc?ad=v1") == vc + 1 && count(server, "/t/vi?ad=v1") == vi + 1);
    }

    @Test
    public void playsOnlyAReadyAdOfTheSameAppIdAndOnlyOnce() {
        VideoAd video = VideoAd.getInstance().init(app, "t4-map", listener);
        // Playing before any load fails with "reload try again!".
        video.playVideoAd();
        video.loadVideoAd();
        video.loadVideoAd();
        video.playVideoAd(); // in flight: no answer yet
        // The second load while the first is still out fails with 4004, and the play while in
        // flight adds no event.
        assertEquals("[failed reload try again!, failed 4004]", events.toString());
        assertFalse(video.isVideoReady("t4-map"));

        waitFor(() -> events.contains("ready"));
        assertTrue(video.isVideoReady("t4-map"));
        // Readiness is tied to the app id the ad was loaded for.
        assertFalse(video.isVideoReady("t4-other"));
        // A different app id is refused, nothing starts, and "reload try again!" is reported.
        video.playVideoAd("t4-other");
        assertNull(started());
        video.playVideoAd("t4-map");
        assertNotNull(started());
        // Playing consumes the ready ad, so a second play of the same id fails.
        assertFalse(video.isVideoReady("t4-map"));
        video.playVideoAd("t4-map");
        assertNull(started());
        assertEquals("[failed reload try again!, failed 4004, add, ready, failed reload try again!, "
                + "failed reload try again!]", events.toString());
    }

    @Test
    public void aFailedDownloadIsNotReady() throws Exception {
        // The video slot carries a fixed vmd5 that the downloaded media is expected not to match,
        // which makes the cache step fail.
        AdServer bad = TestServer.startWith("{\"hq\":{\"ret\":1},\"nofill\":{\"res\":1,\"msg\":\"no fill\"},"
                + "\"ads\":{\"video\":"
                + "{\"res\":0,\"msg\":\"\",\"ad\":{\"adt\":3,\"lpg\":\"{base}/lp/v2\",\"click\":[],\"imp\":[],"
                + "\"videoext\":{\"vurl\":\"{base}/media/v2.mp4\",\"vmd5\":\"0123456789abcdef0123456789abcdef\"}}}}}");
        try {
            VideoAd video = VideoAd.getInstance().init(app, "t4-badvideo", listener);
            shadowOf(Looper.getMainLooper()).idle(); // lets a pending host query answer before the host is changed
            // Video requests go to V_HOST, so only this load reaches the bad server.
            Constants.V_HOST = bad.base();
            video.loadVideoAd();
            waitFor(() -> events.size() == 2);
            // The ad answer still fires "add", and the checksum failure follows as "cache failed".
            assertEquals("[add, failed cache failed]", events.toString());
            assertFalse(video.isVideoReady("t4-badvideo"));
            // The mismatched download is not left in the cache.
            assertFalse(new File(DownloadService.DL_PATH + MD5Util.getMD5(bad.base() + "/media/v2.mp4")).exists());
            video.playVideoAd();
            assertNull(started());
            assertEquals("[add, failed cache failed, failed reload try again!]", events.toString());
        } finally {
            bad.stop();
            TestServer.get();
        }
    }
}
