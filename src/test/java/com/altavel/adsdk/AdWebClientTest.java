/*
 * Drives AdWebClient's shouldOverrideUrlLoading directly and checks what each click starts: the
 * AdActivity landing page, a DownloadService download or the deep-link activity. Click and kt
 * reports are checked as hit counts on TestServer. Each count is compared with one taken before
 * the click, so earlier hits on the same path do not matter. The splash test goes through the
 * client SplashAdView installs on its own WebView. The other test builds an AdEntity and a new
 * AdWebClient for each click through the click helper.
 */
package com.altavel.adsdk;

import static com.altavel.adsdk.TestServer.count;
import static com.altavel.adsdk.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import adserver.AdServer;

import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.utils.DatabaseUtils;
import com.altavel.adsdk.webview.AdWebClient;
import com.altavel.adsdk.webview.WZAdWebView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A click in an ad page: AdWebClient's routing to the landing page, a download or a deep link. */
@RunWith(RobolectricTestRunner.class)
public class AdWebClientTest {

    private AdServer server;
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        server = TestServer.get();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void clickInSplashAdOpensLandingPageAndReportsClick() {
        // Reset so a splash load made earlier in the same process does not hold this load back.
        AdManager.splashLastUpdate = 0;
        long clicks = count(server, "/t/clk?ad=s1");
        SplashAdView splash = new SplashAdView(activity, "t3click", null);
        splash.loadAd(null);
        // loadAd fills frontWebView later, so the test polls before reaching into it.
        waitFor(() -> splash.frontWebView != null);
        WZAdWebView web = splash.frontWebView;
        // Calls the hook the way a WebView would for a navigation to the ad's landing URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base() + "/lp/s1");
        Intent landing = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), landing.getComponent().getClassName());
        // Built from the exact started Intent, so its WebView loads the URL the click passed.
        AdActivity page = Robolectric.buildActivity(AdActivity.class, landing).setup().get();
        WebView lpg = (WebView) AdActivityTest.page(page).getChildAt(0);
        assertEquals(server.base() + "/lp/s1", shadowOf(lpg).getLastLoadedUrl());
        // One click gives exactly one click report.
        waitFor(() -> count(server, "/t/clk?ad=s1") == clicks + 1);
    }

    /**
     * Gives the ad click and kt lists on this server under ad=w, so the three cases in the next
     * test share those counters. It then routes one click on lpg through a new AdWebClient. The
     * click is only reported for the ad the view carries, which is why setAd comes first.
     */
    private AdEntity click(String lpg, String dplink) {
        AdEntity ad = new AdEntity();
        ad.lpg = lpg;
        ad.dplink = dplink;
        ad.click = new ArrayList<>(Arrays.asList(server.base() + "/t/clk?ad=w"));
        ad.kt = new ArrayList<>(Arrays.asList(server.base() + "/t/kt?ad=w"));
        WZAdWebView web = new WZAdWebView(activity);
        // The client reads lpg, dplink and the tracking lists from the view it is handed, not from
        // its constructor.
        web.setAd(ad);
        new AdWebClient(activity).shouldOverrideUrlLoading(web, lpg);
        return ad;
    }

    @Test
    public void clickGoesToDeepLinkDownloadOrLandingPage() {
        long clicks = count(server, "/t/clk?ad=w");
        long kts = count(server, "/t/kt?ad=w");
        // a resolvable deep link opens and reports kt
        TestServer.resolvable("t3app://ad");
        click(server.base() + "/lp/w", "t3app://ad");
        assertEquals("t3app://ad", shadowOf(app).getNextStartedActivity().getDataString());
        waitFor(() -> count(server, "/t/kt?ad=w") == kts + 1);

        // an APK starts the download of a new record
        String apk = server.base() + "/dl/app.apk";
        click(apk, "");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(apk, DatabaseUtils.getRecordById(app, service.getLongExtra("id", -1)).getUrl());
        assertNull(shadowOf(app).getNextStartedService()); // one download, no gdService beside it
        // An APK click starts no activity, neither deep link nor landing page.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // a web page opens in the landing page; a deep link no app takes falls back to it
        click(server.base() + "/lp/w", "none://x");
        Intent landing = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals(server.base() + "/lp/w", landing.getStringExtra("url"));
        assertEquals("none://x", landing.getStringExtra("dplink"));
        assertTrue(landing.getLongExtra("sq_id", -1) > 0);
        // Three clicks were made (deep link, APK and landing page), each reported once, so clk
        // grows by 3 while kt grew only by 1, for the deep link.
        waitFor(() -> count(server, "/t/clk?ad=w") == clicks + 3);
    }
}
