/*
 * Runs one download through the whole path twice, once with DownloadService and once with
 * gdService. The APK is saved under dService.DL_PATH, and an install Intent and a notification
 * titled with the package appear. A hand-made PACKAGE_ADDED broadcast then goes through
 * PackageAddReceiver to DownloadService, which reports install and activation and launches the
 * app. Reports are checked as hit paths keyed by the name t2 or t3, so the two runs never read
 * each other's hits.
 */
package com.altavel.adsdk;

import static com.altavel.adsdk.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.info.DeviceInfo;
import com.altavel.adsdk.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** J11: APK download, install prompt and install/open tracking through DownloadService and gdService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private static final String PKG = "com.example.app"; // the package of the stand-in's APK

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadServiceDownloadsInstallsAndReports() throws Exception {
        run(DownloadService.class, "t2");
    }

    @Test
    public void gdServiceDoesTheSame() throws Exception {
        run(gdService.class, "t3");
    }

    private void run(Class<? extends dService> type, String name) throws Exception {
        adserver.AdServer server = TestServer.get();
        // each test has its own files dir: start up again (DL_PATH) and drop FileProvider's cached roots
        DeviceInfo.device = null;
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        AdManager.getInstance().initAdManager(app, "dl-app");
        String b = server.base();
        AdEntity ad = new AdEntity();
        ad.lpg = b + "/dl/" + name + ".apk";
        ad.pkg = PKG;
        ad.appname = "Example App";
        ad.downsucc.add(b + "/t/ds?ad=" + name);
        ad.installsucc.add(b + "/t/is?ad=" + name);
        ad.appactive.add(b + "/t/aa?ad=" + name);
        // The record's id is the key the service start Intent carries below.
        long id = Utils.insertDownloadRecord(app, ad);

        Intent start = new Intent(app, type).putExtra("action", "b").putExtra("id", id).putExtra("dtimes", 1);
        // create then startCommand with flags 0 and startId 1. The test then polls for the ds
        // report hit instead of relying on the call returning.
        ServiceController<? extends dService> service = Robolectric.buildService(type, start).create().startCommand(0, 1);
        waitFor(() -> server.hits().contains("/t/ds?ad=" + name));

        // The file name comes from the last path segment of lpg.
        assertTrue(new File(dService.DL_PATH, name + ".apk").isFile());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        awaitNotification(PKG, PKG);

        // the installer is done: the package is there with a launcher activity, and PACKAGE_ADDED comes
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = PKG;
        ri.activityInfo.name = PKG + ".Main";
        // This launcher entry is what lets the launch at the end resolve an activity in PKG.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, ri);
        // The receiver is called directly with a package: URI; its started service Intent is taken
        // below.
        new PackageAddReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        Intent added = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), added.getComponent().getClassName());
        // Delivers that Intent to the same service instance as startId 2.
        service.withIntent(added).startCommand(0, 2);

        waitFor(() -> server.hits().containsAll(Arrays.asList("/t/is?ad=" + name, "/t/aa?ad=" + name)));
        // Advances the main looper's clock by 2.5 s before looking for the launch of the installed
        // app.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertNotNull(launch);
        assertEquals(PKG, launch.getComponent().getPackageName());
        // After install, the notification keeps the package title but its text now starts with the
        // app name.
        awaitNotification(PKG, ad.appname);
        service.destroy();
    }

    /**
     * Polls all posted notifications for one whose title equals title and whose text starts with
     * textStart. String.valueOf turns a missing text into "null", which then fails the prefix
     * check.
     */
    private void awaitNotification(String title, String textStart) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))
                        && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith(textStart)) {
                    return true;
                }
            }
            return false;
        });
    }
}
