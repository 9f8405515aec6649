/*
 * Tests AdNative's load, its failure messages, the impression report and the click paths. A single
 * listener keeps the last ad received and every failure message. load and loadFails clear both,
 * call init and loadAdNativeData, then wait until one of them is set. serve starts a second server
 * from a data file built here and points the SDK at it, and tearDown stops it again. ad() writes
 * feed answers whose {base} placeholders come back as that server's base URL.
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
import android.net.Uri;
import android.os.Looper;

import com.altavel.adsdk.info.DeviceInfo;
import com.altavel.adsdk.info.NativeAdInfo;
import com.altavel.adsdk.utils.DatabaseUtils;
import com.altavel.adsdk.utils.Record;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

/**
 * Native ads (AdNative): load, impression and click, against the ad-server stand-in. Ads other
 * than the stand-in's "feed" slot come from a second stand-in started on a data file written here.
 */
@RunWith(RobolectricTestRunner.class)
public class AdNativeTest {

    /**
     * A deep link that nothing resolves at first; the deep-link test registers it partway through.
     */
    private static final String DPLINK = "altavelnative://open?ad=n2";

    private Application app;
    private AdServer server;
    private AdServer other;
    private NativeAdInfo received;
    /**
     * Failures are kept in order, and loadFails checks the first one.
     */
    private final List<String> failures = new ArrayList<String>();
    private final AdNativeListener listener = new AdNativeListener() {
        @Override
        public void onAdRecieved(String msg, NativeAdInfo info) {
            received = info;
        }

        @Override
        public void onAdFailed(String error) {
            failures.add(error);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.get();
        // Clears the singleton's state from the previous test.
        AdNative.getInstance().clear();
    }

    @After
    public void tearDown() {
        if (other != null) {
            other.stop();
        }
        TestServer.get();
    }

    @Test
    public void loadPostsSlotFeedAndDeliversTheAd() {
        // Hits are counted before loading, so only this test's request is measured.
        int before = count(server, "/phone/get.php");
        NativeAdInfo info = load("Native Load");

        assertEquals(before + 1, count(server, "/phone/get.php"));
        String base = server.base();
        assertEquals("Feed title", info.getTitle());
        assertEquals("Feed text", info.getTxt());
        assertEquals(base + "/media/f1.png", info.getImage_url());
        assertEquals(base + "/media/f2.png", info.getImage_url2());
        assertEquals(base + "/media/f3.png", info.getImage_url3());
        assertEquals(base + "/media/fi.png", info.getIcon());
        assertEquals(base + "/media/adlogo.png", info.getAdlogo());
        assertEquals(2, info.getAct());
        // Index 0 is the handle later passed to onDisplay and setOnClickListener.
        assertEquals(0, info.getIndex());
    }

    @Test
    public void loadFailsWithServerMsgOr3001OrPackageRule4003() throws Exception {
        // With no feed ad, the server's nofill answer is returned, and its msg becomes the failure
        // text.
        serve(null, "{'res':1,'msg':'no fill here'}", "{}");
        loadFails("Native NoFill", "no fill here");
        // Each server is stopped before serve replaces other; tearDown stops the last one.
        other.stop();

        serve(null, "{'res':1,'msg':''}", "{}");
        // An empty msg is reported as "3001".
        loadFails("Native NoFill Empty", "3001");
        other.stop();

        // A havepkg rule naming a package that is not installed fails the load with "4003".
        serve(ad(0, "{base}/lp/n2", "", ",'havepkg':'com.example.notinstalled'"), "{}", "{}");
        loadFails("Native PkgRule", "4003");
    }

    @Test
    public void loadWithAListenerSetsUpTheDeviceInfoItNeeds() {
        received = null;
        failures.clear();
        AdNative.getInstance().init(app, "Native NoDevice", listener);
        // Device info is dropped after init. The load has to rebuild it, and the test passes only
        // if no failure is reported.
        DeviceInfo.device = null; // as in an app whose init found no network
        AdNative.getInstance().loadAdNativeData(listener);
        waitFor(() -> received != null || !failures.isEmpty());
        assertEquals(new ArrayList<String>(), failures);
    }

    @Test
    public void loadWithoutAListenerEndsTheRequest() {
        AdNative.getInstance().setAdNativeListener(null);
        AdNative.getInstance().init(app, "Native NoListener");
        AdNative.getInstance().loadAdNativeData();
        // With no listener, the request must still return to Default_State. A normal load
        // afterwards proves the next request is not blocked.
        waitFor(() -> AdNative.getInstance().adNativeState == AdNative.Default_State);
        assertNotNull(load("Native NoListener"));
    }

    @Test
    public void displayReportsTheImpressionOnce() {
        NativeAdInfo info = load("Native Display");
        int before = count(server, "/t/imp?ad=f1");

        AdNative.getInstance().onDisplay(info.getIndex());

        // After the first impression hit arrives, the test waits another 300 ms and drains the
        // main looper. Only then does it check that exactly one hit was added.
        waitFor(() -> count(server, "/t/imp?ad=f1") > before);
        sleepIdle(300);
        assertEquals(before + 1, count(server, "/t/imp?ad=f1"));
    }

    /** The stand-in's feed ad: GDT click with a click id, its dstlink an APK. */
    @Test
    public void clickResolvesGdtAndDownloadsTheApk() {
        NativeAdInfo info = load("Native Click");
        int before = count(server, "/t/clk?ad=f1&cid=c-123");

        // The four numbers are click coordinates. The GDT click URL is expected with x=10 and y=20
        // filled in.
        AdNative.getInstance().setOnClickListener(info.getIndex(), 10, 20, 30, 40);

        waitFor(() -> count(server, "/t/clk?ad=f1&cid=c-123") > before);
        assertTrue(server.hits().contains("/gdt/click?x=10&y=20"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("b", service.getStringExtra("action"));
        // This is the id of the download's record, and the click record sits at id - 1.
        long id = service.getLongExtra("id", -1);
        assertEquals(server.base() + "/dl/app.apk", DatabaseUtils.getRecordById(app, id).getUrl());
        // the record stored at the click, just before the download's own, carries the click id
        Record clicked = DatabaseUtils.getRecordById(app, id - 1);
        assertEquals(server.base() + "/gdt/click?x=10&y=20", clicked.getUrl());
        // The __CLICK_ID__ placeholder in the install and download trackers is replaced by the GDT
        // answer's click id, c-123.
        assertTrue(clicked.getInstallsucc().contains("c-123"));
        assertTrue(clicked.getDownsucc().contains("c-123"));
        assertFalse(clicked.getInstallsucc().contains("__CLICK_ID__"));
        // one download: gdService is only the fallback for a DownloadService that cannot start
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The deprecated click by index stores the click record the GDT answer fills in, too. */
    @Test
    public void deprecatedClickResolvesGdtAndDownloadsTheApk() {
        NativeAdInfo info = load("Native OldClick");

        AdNative.getInstance().setOnClickListener(info.getIndex());

        // peek waits for the service without taking it, so get can read it on the next line.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        long id = shadowOf(app).getNextStartedService().getLongExtra("id", -1);
        Record clicked = DatabaseUtils.getRecordById(app, id - 1);
        assertTrue(clicked.getUrl().startsWith(server.base() + "/gdt/click?"));
        assertTrue(clicked.getInstallsucc().contains("c-123"));
    }

    @Test
    public void gdtAnswerWithoutClickIdOpensTheLandingUrl() throws Exception {
        // clktype 1, with a GDT click URL as landing page. The GDT answer gives a dstlink but no
        // click id.
        serve(ad(1, "{base}/gdt/click?x=IT_CLK_PNT_DOWN_X", "", ""), "{}",
                "{'ret':0,'data':{'dstlink':'{base}/dl/app.apk'}}");
        NativeAdInfo info = load("Native GdtNoId");

        AdNative.getInstance().setOnClickListener(info.getIndex(), 11, 22, 33, 44);

        // With no click id returned, the click tracker keeps the literal __CLICK_ID__ placeholder.
        waitFor(() -> count(other, "/t/clk?ad=n2&cid=__CLICK_ID__") == 1);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), page.getComponent().getClassName());
        // IT_CLK_PNT_DOWN_X is replaced by the first coordinate, 11. The page opens in AdActivity
        // rather than as a download.
        assertEquals(other.base() + "/gdt/click?x=11", page.getStringExtra("url"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deepLinkOpensWhenResolvableElseTheWebPage() throws Exception {
        // clktype 0, with a landing URL holding IT_CLK_PNT_UP_X and a deep link that is not yet
        // resolvable.
        serve(ad(0, "{base}/lp/n2?x=IT_CLK_PNT_UP_X", DPLINK, ""), "{}", "{}");
        NativeAdInfo info = load("Native DeepLink");

        // nothing handles the deep link: the landing page opens in AdActivity
        AdNative.getInstance().setOnClickListener(info.getIndex(), 1, 2, 3, 4);
        waitFor(() -> count(other, "/t/clk?ad=n2") == 1);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), page.getComponent().getClassName());
        // IT_CLK_PNT_UP_X becomes the third coordinate, 3.
        assertEquals(other.base() + "/lp/n2?x=3", page.getStringExtra("url"));
        assertEquals(DPLINK, page.getStringExtra("dplink"));
        assertNotNull(page.getSerializableExtra("kt"));
        // The kt trackers go to the page as an extra and are not reported at this click.
        assertEquals(0, count(other, "/t/kt?ad=n2"));

        TestServer.resolvable(DPLINK);

        AdNative.getInstance().setOnClickListener(info.getIndex(), 1, 2, 3, 4);
        // On the second click the deep link resolves, so kt is reported once and the click tracker
        // reaches two hits.
        waitFor(() -> count(other, "/t/kt?ad=n2") == 1 && count(other, "/t/clk?ad=n2") == 2);
        Intent deep = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse(DPLINK), deep.getData());
        assertTrue((deep.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    // ------------------------------------------------------------------------------------------

    private NativeAdInfo load(String appid) {
        received = null;
        failures.clear();
        AdNative.getInstance().init(app, appid, listener);
        AdNative.getInstance().loadAdNativeData(listener);
        // Waits for either outcome, so a failure ends the wait as quickly as a success.
        waitFor(() -> received != null || !failures.isEmpty());
        assertEquals(new ArrayList<String>(), failures);
        return received;
    }

    private void loadFails(String appid, String error) {
        received = null;
        failures.clear();
        AdNative.getInstance().init(app, appid, listener);
        AdNative.getInstance().loadAdNativeData(listener);
        waitFor(() -> received != null || !failures.isEmpty());
        assertNull(received);
        // Only the first failure message is compared.
        assertEquals(error, failures.get(0));
    }

    /** A feed-slot answer (single quotes for double ones); ctrl is appended to its ctrl object. */
    private static String ad(int clktype, String lpg, String dplink, String ctrl) {
        // Single quotes stand for double quotes and are swapped when serve writes the data. ctrl
        // text is spliced in just before the ctrl object's closing brace.
        return "{'res':0,'msg':'','ad':{'adt':1,'adw':300,'adh':300,'img':'{base}/media/n2.png','title':'N2','txt':'T2',"
                + "'act':1,'clktype':" + clktype + ",'lpg':'" + lpg + "','dplink':'" + dplink + "',"
                + "'click':['{base}/t/clk?ad=n2&cid=__CLICK_ID__'],'imp':['{base}/t/imp?ad=n2'],"
                + "'ctrl':{'noadnum':5,'noadwait':1,'isfxy':0,'dtimes':1,'noxy':0" + ctrl + "},"
                + "'adext':{'st':0,'pkg':'com.example.app','kt':['{base}/t/kt?ad=n2'],"
                + "'installsucc':['{base}/t/is?ad=n2&c=__CLICK_ID__'],'appactive':[],'downsucc':[]}}}";
    }

    /**
     * Starts a second stand-in on a data file holding feed (or none), nofill and gdt, and points the
     * SDK at it. Its host query names no hosts, so a late one moves no host.
     */
    private void serve(String feed, String nofill, String gdt) throws Exception {
        // The host answer holds only ret 0, so no host moves. feed, when given, is the only entry
        // under ads.
        String data = "{'hq':{'ret':0},'gdt':" + gdt + ",'nofill':" + nofill
                + ",'ads':{" + (feed == null ? "" : "'feed':" + feed) + "}}";
        other = TestServer.startWith(data.replace('\'', '"'));
        TestServer.pointAt(other);
    }

    private static void sleepIdle(long ms) {
        try {
            // Sleeps on the test thread, then runs any tasks posted to the main looper.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
