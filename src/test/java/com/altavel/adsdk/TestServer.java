package com.altavel.adsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import adserver.AdServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the ad-server stand-in (stubs/adserver) once and points the SDK at it; holds the
 * helpers the tests share.
 */
public final class TestServer {

    private static AdServer server;

    private TestServer() {
    }

    /** The running stand-in, started on first use. Each call sets X_HOST, V_HOST and HQ_URL to it. */
    public static synchronized AdServer get() {
        if (server == null) {
            server = AdServer.start(0);
        }
        pointAt(server);
        return server;
    }

    /** Sets X_HOST, V_HOST and HQ_URL to the given stand-in. */
    public static void pointAt(AdServer s) {
        Constants.X_HOST = s.base();
        Constants.V_HOST = s.base();
        Constants.HQ_URL = s.base() + "/q/hq.php?";
    }

    /** A second stand-in that serves the given data file (every slot missing from it gets no fill). */
    public static AdServer startOn(String dataFile) {
        System.setProperty("adserver.data", dataFile);
        try {
            return AdServer.start(0);
        } finally {
            System.clearProperty("adserver.data");
        }
    }

    /** A second stand-in that serves the given JSON, written to a temp file. */
    public static AdServer startWith(String json) throws Exception {
        File data = File.createTempFile("ads", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return startOn(data.getPath());
    }

    /** How many of the hits contain part. */
    public static int count(List<String> hits, String part) {
        int n = 0;
        for (String h : hits) {
            if (h.contains(part)) {
                n++;
            }
        }
        return n;
    }

    /** How many requests the stand-in has had that contain part. */
    public static int count(AdServer s, String part) {
        return count(s.hits(), part);
    }

    /** Idles the main looper until the condition holds, for 10 s at the most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets an installed app take the deep link uri. */
    public static void resolvable(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.app";
        info.activityInfo.name = "com.example.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }
}
