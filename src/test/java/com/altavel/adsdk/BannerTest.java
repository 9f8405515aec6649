/*
 * Attaches AdView banners to a FrameLayout in a focused Activity and collects listener callbacks
 * in shows and errors. These lists are used to check the first ad, the 20-second refresh into the
 * back WebView, re-attachment and the error strings. Robolectric never finishes a WebView load and
 * never runs ViewSwitcher animations, so tests call onPageFinished and step the out animation by
 * hand. They advance the main looper's clock to fire refreshes. The no-fill test points
 * Constants.X_HOST first at a second server built from t3.json, then at the main server's /t path.
 */
package com.altavel.adsdk;

import static com.altavel.adsdk.TestServer.count;
import static com.altavel.adsdk.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.FrameLayout;

import adserver.AdServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J2: the banner AdView, its refresh and switch, and its failure paths. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    /**
     * Started lazily by altServer and kept for the rest of the run.
     */
    private static AdServer alt;
    private AdServer server;
    private Activity activity;
    private FrameLayout parent;
    /**
     * Filled in callback order by the listener below; tests wait on the sizes of this list and of
     * errors.
     */
    private final List<Object> shows = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final AdBannerListener listener = new AdBannerListener() {
        @Override
        public void onAdShow(Object info) {
            shows.add(info);
        }

        @Override
        public void onAdError(String error) {
            errors.add(error);
        }
    };

    /** A second stand-in (src/test/resources/adserver/t3.json): no banner ad, an adt-4 splash. */
    static synchronized AdServer altServer() {
        // The method is synchronized, so concurrent callers still start only one second server.
        if (alt == null) {
            alt = TestServer.startOn("src/test/resources/adserver/t3.json");
        }
        return alt;
    }

    @Before
    public void setUp() {
        server = TestServer.get();
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        parent = new FrameLayout(activity);
        // Width fills the window and height is 100 px, so this parent is wider than tall, unlike
        // the 100 by 300 one that yields error 2001.
        activity.setContentView(parent, new FrameLayout.LayoutParams(-1, 100));
        // Idles the main looper so layout has run before a test adds an AdView.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AdView attach(AdView adView) {
        adView.setAdListener(listener);
        parent.addView(adView);
        return adView;
    }

    /**
     * Robolectric never calls onPageFinished itself, so this calls the installed client's hook
     * with an empty URL.
     */
    static void finishPage(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, "");
    }

    @Test
    public void bannerShowsAdReportsImpAndSwapsOnRefresh() {
        long imps = count(server, "/t/imp?ad=b1");
        AdView adView = attach(new AdView(activity, "T3 Banner"));
        waitFor(() -> shows.size() == 1);
        // The listener receives the AdView itself as the show info.
        assertSame(adView, shows.get(0));
        assertTrue(shadowOf(adView.frontWebView).getLastLoadDataWithBaseURL().data.contains("/lp/b1"));
        finishPage(adView.frontWebView);
        assertSame(adView.frontWebView, adView.viewSwitcher.getCurrentView());
        // One ad shown gives one imp for b1.
        waitFor(() -> count(server, "/t/imp?ad=b1") == imps + 1);

        // the 20 s refresh loads the next ad into the back view
        View first = adView.frontWebView;
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        waitFor(() -> shows.size() == 2);
        // The refresh loads into a different WebView than the one first shown.
        assertNotSame(first, adView.backWebView);
        finishPage(adView.backWebView);
        View second = adView.backWebView;
        assertSame(second, adView.viewSwitcher.getCurrentView());
        // the out animation's end swaps front and back (Robolectric's ViewSwitcher runs none)
        Transformation t = new Transformation();
        // getTransformation at 0 starts the animation, and at 5000 ms it is past its end, which is
        // when Android calls the animation listener's onAnimationEnd.
        adView.viewSwitcher.getOutAnimation().getTransformation(0, t);
        adView.viewSwitcher.getOutAnimation().getTransformation(5000, t);
        assertSame(second, adView.frontWebView);
        assertSame(first, adView.backWebView);
        // Two ads shown give two imps.
        waitFor(() -> count(server, "/t/imp?ad=b1") == imps + 2);
        assertEquals(0, errors.size());
    }

    @Test
    public void reattachedBannerRequestsAndRefreshesAgain() {
        AdView adView = attach(new AdView(activity, "t3reattach"));
        waitFor(() -> shows.size() == 1);
        // Detaching and reattaching the view makes it request again, giving the second show; the
        // refresh after it gives the third.
        parent.removeView(adView);
        parent.addView(adView);
        waitFor(() -> shows.size() == 2);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        waitFor(() -> shows.size() == 3);
    }

    @Test
    public void failuresReachOnAdError() {
        // an invisible view sends nothing; its leaving does not stop a shown banner's refresh
        attach(new AdView(activity, "t3shown"));
        waitFor(() -> shows.size() == 1);
        AdView hidden = new AdView(activity, "t3hidden");
        hidden.setVisibility(View.GONE);
        attach(hidden);
        assertEquals("This AdView is invisible", errors.get(0));
        parent.removeView(hidden);
        // Only the shown banner refreshes here; the removed hidden one adds no error.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        waitFor(() -> shows.size() == 2);
        assertEquals(1, errors.size());
        // parent taller than wide
        FrameLayout tall = new FrameLayout(activity);
        // 100 wide by 300 tall: the AdView reports "2001" to onAdError instead of showing.
        activity.setContentView(tall, new FrameLayout.LayoutParams(100, 300));
        shadowOf(Looper.getMainLooper()).idle();
        AdView narrow = new AdView(activity, "t3tall");
        narrow.setAdListener(listener);
        tall.addView(narrow);
        waitFor(() -> errors.size() == 2);
        assertEquals("2001", errors.get(1));
    }

    @Test
    public void noFillGivesServerMessageOr3001AndCapsAt4000() {
        // The t3.json server has no banner ad, so the first request fails with its message.
        Constants.X_HOST = altServer().base();
        AdView adView = attach(new AdView(activity, "t3nofill"));
        waitFor(() -> errors.size() == 1);
        assertEquals("no fill", errors.get(0));
        // an answer with no res and no msg: 3001; five failures in all, then the cap
        Constants.X_HOST = server.base() + "/t";
        // i runs from 2 to 5, giving errors 2 to 5 (all "3001"); with "no fill" first, that makes
        // five failures.
        for (int i = 2; i <= 5; i++) {
            adView.sendADRequest();
            int n = i;
            waitFor(() -> errors.size() == n);
            assertEquals("3001", errors.get(i - 1));
        }
        // The sixth call is refused before any request: "4000" is reported and the server's hit
        // count stays at requests.
        int requests = server.hits().size();
        adView.sendADRequest();
        assertEquals("4000", errors.get(5));
        assertEquals(requests, server.hits().size());
        TestServer.get();
    }
}
