/*
 * Tests AdManager start-up: device, app and geo info are filled in, the appid is saved, and the
 * host query is sent. The video and ad hosts (V_HOST, X_HOST) are replaced by the answer's hvapi
 * and hxapi. init resets both hosts to OLD before each initAdManager call, so waitFor can see when
 * an answer lands. The second test serves its own two host-query answers from a local HttpServer.
 * In those answers only the http and https values change a host; a value with no scheme or an ftp
 * scheme leaves it as it was.
 */
package com.altavel.adsdk;

import static com.altavel.adsdk.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.altavel.adsdk.info.AppInfo;
import com.altavel.adsdk.info.DeviceInfo;
import com.altavel.adsdk.info.GeoInfo;
import com.altavel.adsdk.utils.PreferencesHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** J1: start-up and host discovery; the declared NetworkChangeActivity. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    private static final String OLD = "http://old.example";

    private static void init(Application app, String appid) {
        DeviceInfo.device = null; // the singleton re-runs its start-up only without device info
        // Both hosts start at OLD, so any change seen later must come from the host-query answer.
        Constants.V_HOST = OLD;
        Constants.X_HOST = OLD;
        AdManager.getInstance().initAdManager(app, appid);
    }

    @Test
    public void initFillsInfoSavesAppidAndAdoptsHqHosts() throws Exception {
        adserver.AdServer server = TestServer.get();
        Application app = RuntimeEnvironment.getApplication();
        init(app, "init-app");

        assertEquals(app.getPackageName(), AppInfo.packageName);
        assertNotNull(DeviceInfo.device);
        assertNotNull(GeoInfo.loc);
        assertEquals("init-app", PreferencesHelper.getInstance(app).getAppid());
        // The host query runs in the background. The test waits for X_HOST to move, then expects
        // both hosts to be the test server's base.
        waitFor(() -> !OLD.equals(Constants.X_HOST));
        assertEquals(server.base(), Constants.X_HOST);
        assertEquals(server.base(), Constants.V_HOST);
        List<String> hits = server.hits();
        String hq = null;
        // The last host-query hit carrying this appid is the one checked.
        for (String h : hits) {
            if (h.startsWith("/q/hq.php?") && h.contains("pid=init-app")) {
                hq = h;
            }
        }
        assertNotNull(hq);
        // Only presence is checked, so keys such as "ime=" pass whatever value follows them.
        for (String key : new String[]{"vsdk=60205", "pkg=" + app.getPackageName(), "ime=", "plt=1", "net=",
                "opt=", "mdl=", "brd=", "osv=", "ltd=", "lgd="}) {
            assertTrue(key + " in " + hq, hq.contains(key));
        }
    }

    @Test
    public void hqValuesThatAreNoHttpUrlLeaveHostsAsTheyWere() throws Exception {
        // first answer: a good video host, a bad ad host; second answer the other way round
        String[] answers = {"{\"ret\":0,\"hvapi\":\"http://v.example\",\"hxapi\":\"x.example/phone\"}",
                "{\"ret\":0,\"hvapi\":\"ftp://v.example\",\"hxapi\":\"https://x.example:8080\"}"};
        // The counter is held in a one-element array so the handler lambda can change it. The
        // first request gets answers[0] and the second gets answers[1].
        final int[] served = {0};
        // Port 0 lets the system pick a free port, which is then read back for HQ_URL.
        HttpServer hq = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hq.createContext("/", ex -> {
            byte[] b = answers[served[0]++].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        hq.start();
        try {
            Constants.HQ_URL = "http://127.0.0.1:" + hq.getAddress().getPort() + "/q/hq.php?";
            init(RuntimeEnvironment.getApplication(), "init-bad-hq");
            // First answer: hvapi is an http URL and is taken. hxapi has no scheme, so X_HOST
            // stays OLD.
            waitFor(() -> !OLD.equals(Constants.V_HOST));
            assertEquals("http://v.example", Constants.V_HOST);
            assertEquals(OLD, Constants.X_HOST);
            // init puts both hosts back to OLD before the second answer is fetched.
            init(RuntimeEnvironment.getApplication(), "init-bad-hq");
            waitFor(() -> !OLD.equals(Constants.X_HOST));
            // Second answer: the https value with a port is taken, and the ftp value leaves V_HOST
            // at OLD.
            assertEquals("https://x.example:8080", Constants.X_HOST);
            assertEquals(OLD, Constants.V_HOST);
        } finally {
            hq.stop(0);
            // The local server is stopped and TestServer.get() runs again, even when an assertion
            // fails.
            TestServer.get();
        }
    }

    @Test
    public void networkChangeActivityStarts() {
        NetworkChangeActivity a = Robolectric.buildActivity(NetworkChangeActivity.class).setup().get();
        assertTrue(!a.isFinishing());
    }
}
