/*
 * Drives JMobVideoPlayer instances through Robolectric's ShadowMediaPlayer and checks player
 * states, the order of entries in rec.ev and the requests counted on the local ad server. Each
 * test builds players with player(), registers playable media or a preparation exception, calls
 * startVideo, and then hands the media manager a surface with surfaceAppears. Players only get
 * past preparing after that call and a main-looper idle. Jmvd and JmvdMgr are reached through
 * static calls that act on whichever player is current, so tearDown releases every video and
 * clears the full-screen player before the next test.
 */
package com.calbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.ViewGroup;

import com.altavel.adsdk.TestServer;
import com.altavel.adsdk.entity.AdEntity;
import com.calbetor.feed.JMobFeedAd;
import com.calbetor.listener.OnFeedVideoListener;
import com.calbetor.video.jmvideoplay.JMMediaManager;
import com.calbetor.video.jmvideoplay.JMobVideoPlayer;
import com.calbetor.video.jmvideoplay.Jmvd;
import com.calbetor.video.jmvideoplay.JmvdMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import adserver.AdServer;

/** The video player's states, its listeners and the host hooks that act on the current player. */
@RunWith(RobolectricTestRunner.class)
public class JmvdTest {

    /**
     * Shared server from TestServer.get(); player() builds the vs URLs from its base, and the
     * first test counts vs requests on it.
     */
    AdServer server;
    Activity host;
    /** Both listeners' calls, in order. */
    FullScreenVideoTest.Rec rec;
    /**
     * Writes into the same rec.ev list as rec, so a single list shows how feed events and
     * full-screen events interleave.
     */
    OnFeedVideoListener feed;

    @Before
    public void setUp() {
        server = TestServer.get();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        rec = new FullScreenVideoTest.Rec();
        // Only the start and error entries carry their arguments, so the asserts can tell a first
        // start (true) from a later one (false) and can read the error codes.
        feed = new OnFeedVideoListener() {
            public void onFeedVideoClick(boolean flag, JMobFeedAd ad) { rec.ev.add("feedClick"); }
            public void onFeedVideoStart(boolean hasVs, JMobFeedAd ad) { rec.ev.add("start:" + hasVs); }
            public void onFeedVideoShow(boolean hasImp, JMobFeedAd ad) { rec.ev.add("feedShow"); }
            public void onFeedVideoComplete(JMobFeedAd ad) { rec.ev.add("feedComplete"); }
            public void onFeedVideoErro(int what, int extra) { rec.ev.add("erro:" + what + "," + extra); }
        };
    }

    @After
    public void tearDown() {
        // Both hooks go through static calls, so without them the player from one test would still
        // be current in the next.
        Jmvd.releaseAllVideos();
        JmvdMgr.clearFullScreenVideo();
    }

    /** A player for url with a vs report, added to the host's content view. */
    JMobVideoPlayer player(String url) {
        AdEntity ad = new AdEntity();
        ad.vurl = url;
        // The ArrayList copy makes the list mutable: the first test waits for it to become empty
        // once the report is sent. The media name in the query keeps each player's counts apart.
        ad.vs = new ArrayList<>(Collections.singletonList(server.base() + "/t/vs?ad=" + url));
        JMobVideoPlayer p = new JMobVideoPlayer(host);
        p.setAdEntity(ad, null, Jmvd.SCREEN_WINDOW_NORMAL);
        p.setFullScreenVideoAdListener(rec);
        p.setFeedVideoAdListenner(feed);
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(p);
        return p;
    }

    static void playable(String url) {
        // Registers the url as a 10000 ms clip with a preparation delay of 0, so it prepares as
        // soon as the player gets a surface.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    static void surfaceAppears() {
        // Preparation only goes on once the surface callback arrives; the idle then runs the
        // main-thread work it posts, so the asserts see the new state.
        JMMediaManager.instance().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean playing() {
        // Reads the media interface shared through JMMediaManager, so it reports on whatever
        // player the manager holds, not on one given player.
        return JMMediaManager.instance().jmMediaInterface.isPlaying();
    }

    @Test
    public void pauseAndResumeAroundThePrepareStartPlayOnceAndOnlyWhenResumed() {
        // Resumed before the media is prepared: it starts when prepared.
        playable("r.mp4");
        JMobVideoPlayer r = player("r.mp4");
        r.startVideo();
        // Pause and resume both land while the player is still preparing; since the resume came
        // last, the player is expected to end up playing.
        Jmvd.onPlayOnPause();
        Jmvd.onPlayOnResume();
        surfaceAppears();
        assertEquals(Jmvd.CURRENT_STATE_PLAYING, r.currentState);
        assertTrue(playing());
        rec.ev.clear();

        // Prepared while paused: it waits for the resume, then reports the start once.
        playable("p.mp4");
        JMobVideoPlayer p = player("p.mp4");
        p.startVideo();
        assertEquals(Jmvd.CURRENT_STATE_PREPARING, p.currentState);
        Jmvd.onPlayOnPause();
        surfaceAppears();
        // A pause while preparing holds the player in PAUSE after preparation and sends neither a
        // start nor a show entry.
        assertEquals(Jmvd.CURRENT_STATE_PAUSE, p.currentState);
        assertFalse(playing());
        assertTrue(rec.ev.isEmpty());

        // Only the resume starts playback, and only here does the first start (true) and the show
        // get reported.
        Jmvd.onPlayOnResume();
        assertEquals(Jmvd.CURRENT_STATE_PLAYING, p.currentState);
        assertTrue(playing());
        assertEquals(Arrays.asList("start:true", "show"), rec.ev);
        // Polls until the vs list has been drained, which shows the report request went out.
        TestServer.waitFor(() -> p.mAdEntity.vs.isEmpty());

        Jmvd.onPlayOnPause();
        assertEquals(Jmvd.CURRENT_STATE_PAUSE, p.currentState);
        assertFalse(playing());
        Jmvd.onPlayOnResume();
        assertEquals(Jmvd.CURRENT_STATE_PLAYING, p.currentState);
        assertTrue(playing());
        // A second resume reports start again, with false, and the server still counts one vs
        // request, so the report goes out on the first start only.
        assertEquals(Arrays.asList("start:true", "show", "start:false"), rec.ev);
        assertEquals(1, TestServer.count(server, "/t/vs?ad=p.mp4"));
    }

    @Test
    public void aMediaErrorReachesBothListeners() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("e.mp4"), new IOException("unreadable"));
        JMobVideoPlayer p = player("e.mp4");
        p.startVideo();
        surfaceAppears();
        assertEquals(Jmvd.CURRENT_STATE_ERROR, p.currentState);
        // The feed listener's erro entry comes before rec's fail entry, so the feed listener is
        // called first with the same what and extra.
        assertEquals(Arrays.asList("erro:1,-1004", "fail:what:1extra:-1004"), rec.ev);
        assertFalse(playing());
    }

    @Test
    public void theFullScreenPlayerIsCurrentAndTheHostHooksActOnIt() {
        playable("a.mp4");
        playable("b.mp4");
        JMobVideoPlayer a = player("a.mp4");
        a.startVideo();
        surfaceAppears();
        assertSame(a, JmvdMgr.getCurrentjmvd());
        assertEquals(Jmvd.CURRENT_STATE_PLAYING, a.currentState);

        // As showFullScreenVideoAd does: the full-screen player is current before it starts, and
        // starting it stops the other one.
        JMobVideoPlayer b = player("b.mp4");
        JmvdMgr.setFullScreenVideo(b);
        assertSame(b, JmvdMgr.getCurrentjmvd());
        b.startVideo();
        // Starting b puts a back to NORMAL even before b has a surface.
        assertEquals(Jmvd.CURRENT_STATE_NORMAL, a.currentState);
        surfaceAppears();
        assertEquals(Jmvd.CURRENT_STATE_PLAYING, b.currentState);
        assertTrue(playing());

        Jmvd.onPlayOnPause();
        assertEquals(Jmvd.CURRENT_STATE_PAUSE, b.currentState);
        assertFalse(playing());
        Jmvd.onPlayOnResume();
        assertEquals(Jmvd.CURRENT_STATE_PLAYING, b.currentState);
        assertTrue(playing());
        // backPress returns false while the full-screen player b is current.
        assertFalse(Jmvd.backPress());

        Jmvd.releaseAllVideos();
        assertEquals(Jmvd.CURRENT_STATE_NORMAL, b.currentState);
        assertFalse(playing());
        // After the release, clearing the full-screen slot leaves no current player.
        JmvdMgr.clearFullScreenVideo();
        assertNull(JmvdMgr.getCurrentjmvd());
    }
}
