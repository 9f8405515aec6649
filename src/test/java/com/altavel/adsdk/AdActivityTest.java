/*
 * Runs AdActivity under Robolectric with intents built from extras such as url, st, dtimes, sq_id
 * and act. The tests check the page it builds, back-key handling, the close button's picture, the
 * click track, the geolocation prompt, how the web client treats links, and the "download" action,
 * which shows no page. All requests go to the shared test ad server from TestServer, and waitFor
 * polls that server's hit counts. The helpers find views by position, so a change to the page's
 * nesting breaks every test here.
 */
package com.altavel.adsdk;

import static com.altavel.adsdk.TestServer.count;
import static com.altavel.adsdk.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altavel.adsdk.report.ReportRule;
import com.altavel.adsdk.utils.Utils;

import adserver.AdServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J10: the landing page AdActivity. */
@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    private AdServer server;
    private Application app;

    @Before
    public void setUp() {
        server = TestServer.get();
        app = RuntimeEnvironment.getApplication();
    }

    private Intent landing(String url) {
        // st 3 is what the back test relies on. sq_id 5 and dtimes 2 come back as the download
        // service's id and dtimes extras in linksInThePage.
        return new Intent(app, AdActivity.class).putExtra("url", url).putExtra("st", 3)
                .putExtra("dtimes", 2).putExtra("sq_id", 5L).putExtra("act", 1);
    }

    /** The page layer: the web view, then the close button. */
    static ViewGroup page(AdActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // The content root's first child wraps the page layer. In that layer, index 0 is the
        // WebView and index 1 is the close button.
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static void pressBack(AdActivity a) {
        // Both down and up events are sent, as a real key press would send them.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The close button's background is the asset's picture, not the button drawn in code. */
    private void assertCloseAsset(String asset, View close) throws IOException {
        BitmapDrawable shown = (BitmapDrawable) close.getBackground();
        // sameAs compares pixels with the bitmap decoded straight from the asset.
        assertTrue(shown.getBitmap().sameAs(BitmapFactory.decodeStream(app.getAssets().open(asset))));
    }

    @Test
    public void landingPageOpensUrlWithCloseButtonAndHoldsBackForSt() throws IOException {
        String url = server.base() + "/lp/t3";
        AdActivity a = Robolectric.buildActivity(AdActivity.class, landing(url)).setup().get();
        assertEquals(url, shadowOf((WebView) page(a).getChildAt(0)).getLastLoadedUrl());
        pressBack(a);
        // With st 3, the first back press is swallowed while the page is fresh.
        assertFalse(a.isFinishing());
        // Advancing the main looper clock by 3 seconds, to match st, makes the next back press
        // finish the activity.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        pressBack(a);
        assertTrue(a.isFinishing());

        AdActivity b = Robolectric.buildActivity(AdActivity.class, landing(url)).setup().get();
        assertCloseAsset("uniplayad_close.png", page(b).getChildAt(1));
        page(b).getChildAt(1).performClick();
        assertTrue(b.isFinishing());

        // btnid 3 picks a different close asset from the default.
        AdActivity c = Robolectric.buildActivity(AdActivity.class, landing(url).putExtra("btnid", 3)).setup().get();
        assertCloseAsset("uniplayad_close_unity.png", page(c).getChildAt(1));
    }

    @Test
    public void clickTrackCarriesTheLaidOutPageLocation() {
        // The track URL carries the ReportRule.VIEW_LOCATION token. The expected hit has that
        // token replaced by the laid-out WebView's location from Utils.getViewLocation.
        String track = server.base() + "/t/clk?ad=t3loc&loc=" + ReportRule.VIEW_LOCATION;
        AdActivity a = Robolectric.buildActivity(AdActivity.class, landing(server.base() + "/lp/t3")
                .putStringArrayListExtra("track", new ArrayList<>(Arrays.asList(track)))).setup().get();
        String loc = Utils.getViewLocation(page(a).getChildAt(0));
        waitFor(() -> count(server, "/t/clk?ad=t3loc&loc=" + loc) == 1);
    }

    @Test
    public void pageAsksTheUserBeforeItGetsTheLocation() {
        AdActivity a = Robolectric.buildActivity(AdActivity.class, landing(server.base() + "/lp/t3")).setup().get();
        WebView web = (WebView) page(a).getChildAt(0);
        List<Boolean> granted = new ArrayList<>();
        // Calls the chrome client's prompt directly, with a callback that records each allow value
        // it is given.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(server.base(),
                (origin, allow, retain) -> granted.add(allow));
        // Nothing is granted until the user answers the dialog.
        assertTrue(granted.isEmpty());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the dialog's positive button posted, so that the callback fires.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(true), granted);
    }

    @Test
    public void linksInThePage() {
        // an APK link starts the download of the record and closes the page
        AdActivity a = Robolectric.buildActivity(AdActivity.class, landing(server.base() + "/lp/t3")).setup().get();
        WebView web = (WebView) page(a).getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link ending in .apk is handed to the activity's web client.
        client.shouldOverrideUrlLoading(web, server.base() + "/dl/app.apk");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // The service gets the landing intent's sq_id as id, and its dtimes, so 5 and 2 here.
        assertEquals(5L, service.getLongExtra("id", 0));
        assertEquals(2, service.getIntExtra("dtimes", 0));
        assertNull(shadowOf(app).getNextStartedService()); // one download, no gdService beside it
        assertTrue(a.isFinishing());

        // another web link opens in place
        AdActivity b = Robolectric.buildActivity(AdActivity.class, landing(server.base() + "/lp/t3")).setup().get();
        web = (WebView) page(b).getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base() + "/lp/next");
        assertEquals(server.base() + "/lp/next", shadowOf(web).getLastLoadedUrl());
        assertFalse(b.isFinishing());

        // a resolvable deep link wins over any link: opened, kt reported
        TestServer.resolvable("t3app://open");
        String kt = server.base() + "/t/kt?ad=t3";
        Intent withDeepLink = landing(server.base() + "/lp/t3").putExtra("dplink", "t3app://open")
                .putStringArrayListExtra("kt", new ArrayList<>(Arrays.asList(kt)));
        AdActivity c = Robolectric.buildActivity(AdActivity.class, withDeepLink).setup().get();
        // kt hits are counted before the click, because the server keeps hits from earlier
        // requests.
        long kts = count(server, "/t/kt?ad=t3");
        web = (WebView) page(c).getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base() + "/lp/next");
        // Even though the clicked link is an ordinary web page, the deep link is what starts.
        assertEquals("t3app://open", shadowOf(c).getNextStartedActivity().getDataString());
        assertTrue(c.isFinishing());
        waitFor(() -> count(server, "/t/kt?ad=t3") == kts + 1);
    }

    @Test
    public void actionFormStartsTheDownloadAndFinishes() {
        long acts = count(server, "/t/act?ad=t3");
        // This intent has no url, only the action, a record id of 7, dtimes and a track URL.
        Intent i = new Intent(app, AdActivity.class).putExtra("action", "download").putExtra("id", 7L)
                .putExtra("dtimes", 2).putStringArrayListExtra("track",
                        new ArrayList<>(Arrays.asList(server.base() + "/t/act?ad=t3")));
        AdActivity a = Robolectric.buildActivity(AdActivity.class, i).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(7L, service.getLongExtra("id", 0));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(a.isFinishing());
        // The download action finishes without putting any view in the content root.
        assertEquals(0, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount());
        waitFor(() -> count(server, "/t/act?ad=t3") == acts + 1);
    }
}
