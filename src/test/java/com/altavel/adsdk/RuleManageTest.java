/*
 * Exercises RuleManage under Robolectric in four parts: configRight's manifest check, isSend's
 * per-tag failure throttle, Checking's drop and package rules, and ReportRule's sending of
 * tracking URLs to the local test ad server. Each result is a plain string. An empty string or
 * "adopt" is a pass. A refusal is an error code, sometimes followed by a colon and the names that
 * are missing. The configRight test points AppInfo.packageName at a fake host package and restores
 * it with AppInfo.initAppInfo in a finally block, so later tests see the real test app again.
 */
package com.altavel.adsdk;

import static com.altavel.adsdk.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import com.altavel.adsdk.basic.RuleManage;
import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.info.AppInfo;
import com.altavel.adsdk.net.ErrorCode;
import com.altavel.adsdk.report.ReportRule;
import com.altavel.adsdk.report.RuleCheckCallBack;
import com.altavel.adsdk.utils.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Function;

/** configRight, isSend, Checking and ReportRule. */
@RunWith(RobolectricTestRunner.class)
public class RuleManageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final RuleManage rules = RuleManage.getInstance();

    @Test
    public void configRightPassesShippedManifestAndNamesWhatIsMissing() {
        // Fills AppInfo from the test application, so configRight inspects the test app's own
        // manifest; all three shipped activity lists are expected to pass there.
        AppInfo.initAppInfo(app);
        for (String[] arr : new String[][]{RuleManage.O_ARR, RuleManage.A_ARR, RuleManage.B_ARR}) {
            assertEquals("", rules.configRight(app, "rule-app", arr));
        }
        // A space-only app id is rejected the same way as a null one, with 4005.
        assertEquals("4005", rules.configRight(app, " ", RuleManage.O_ARR));
        assertEquals("4005", rules.configRight(app, null, RuleManage.O_ARR));

        // a host package that lacks, one at a time, the provider, the services and the video activities
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.host";
        pi.activities = new ActivityInfo[0];
        // Registers the package with the shadow package manager; each later change to pi must be
        // installed again before configRight can see it.
        shadowOf(app.getPackageManager()).installPackage(pi);
        try {
            // configRight now checks this fake host instead of the test app, until the finally
            // block restores AppInfo.
            AppInfo.packageName = pi.packageName;
            // The provider is reported first. Only the first missing group appears, so the order
            // of the assertions follows the order of the checks.
            assertEquals("4007:calbetor.fileprovider or altavel.fileprovider",
                    rules.configRight(app, "rule-app", RuleManage.O_ARR));
            ProviderInfo provider = new ProviderInfo();
            // An authority made of the host package name plus "altavel.fileprovider" passes the
            // provider check; the next assertion moves on to the service error.
            provider.authority = "com.example.host.altavel.fileprovider";
            pi.providers = new ProviderInfo[]{provider};
            shadowOf(app.getPackageManager()).installPackage(pi);
            assertEquals("4008:com.altavel.adsdk.DownloadService or com.altavel.adsdk.gdService",
                    rules.configRight(app, "rule-app", RuleManage.O_ARR));
            ServiceInfo service = new ServiceInfo();
            // Only S_GN is declared, yet the service check passes below, so either one of the two
            // named services is enough.
            service.name = RuleManage.S_GN;
            pi.services = new ServiceInfo[]{service};
            // Only the first two names of O_ARR are declared. That satisfies O_ARR, while B_ARR
            // still reports both of its video activities as missing (4009).
            pi.activities = new ActivityInfo[2];
            for (int i = 0; i < 2; i++) {
                pi.activities[i] = new ActivityInfo();
                pi.activities[i].name = RuleManage.O_ARR[i];
            }
            shadowOf(app.getPackageManager()).installPackage(pi);
            assertEquals("", rules.configRight(app, "rule-app", RuleManage.O_ARR));
            assertEquals("4009:com.calbetor.activity.AdVideoActivity,com.calbetor.activity.AdLandScapeVideoActivity",
                    rules.configRight(app, "rule-app", RuleManage.B_ARR));
        } finally {
            // Restores AppInfo from the real application so other tests do not inherit the fake
            // package name.
            AppInfo.initAppInfo(app);
        }
    }

    @Test
    public void isSendBlocksAfterNoadnumFailuresForNoadwaitHoursThenLetsOneThrough() {
        PreferencesHelper ph = PreferencesHelper.getInstance(app);
        // The time is 2 h 1 min before now, in "yyyy-M-d HH:mm:ss" form, so it lies just past the
        // 2-hour wait set in the loop.
        String past = new SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - 2 * 3600 * 1000L - 60000));
        // Each row holds the tag, then the PreferencesHelper setter for its failure count, the
        // setter for its block time and the getter for its count; the loop runs one scenario per
        // tag.
        Object[][] tags = {
                {"splash", (BiConsumer<String, Integer>) ph::saveScont, (BiConsumer<String, String>) ph::saveStime,
                        (Function<String, Integer>) ph::getScont},
                {"banner", (BiConsumer<String, Integer>) ph::saveBcont, (BiConsumer<String, String>) ph::saveBtime,
                        (Function<String, Integer>) ph::getBcont},
                {"interst", (BiConsumer<String, Integer>) ph::saveIcont, (BiConsumer<String, String>) ph::saveItime,
                        (Function<String, Integer>) ph::getIcont},
                {"video", (BiConsumer<String, Integer>) ph::saveVcont, (BiConsumer<String, String>) ph::saveVtime,
                        (Function<String, Integer>) ph::getVcont},
                {"cvideo", (BiConsumer<String, Integer>) ph::saveCcont, (BiConsumer<String, String>) ph::saveCtime,
                        (Function<String, Integer>) ph::getCcont},
                {"feed", (BiConsumer<String, Integer>) ph::saveNcont, (BiConsumer<String, String>) ph::saveNtime,
                        (Function<String, Integer>) ph::getNcont}};
        for (Object[] t : tags) {
            @SuppressWarnings("unchecked") BiConsumer<String, Integer> saveCont = (BiConsumer<String, Integer>) t[1];
            @SuppressWarnings("unchecked") BiConsumer<String, String> saveTime = (BiConsumer<String, String>) t[2];
            @SuppressWarnings("unchecked") Function<String, Integer> getCont = (Function<String, Integer>) t[3];
            // A separate rid per tag keeps one tag's stored count and time from leaking into the
            // next iteration.
            String tag = (String) t[0], rid = "send-" + tag;
            // With the stored limit of 3 lifted to 5, a count of 4 still sends and a count of 5
            // blocks.
            ph.savaNoadnum(tag, 3); // floor of 5
            ph.savaNoadwait(tag, 2);
            // Clears any block time left from an earlier run before the counts are set.
            saveTime.accept(rid, "");
            saveCont.accept(rid, 4);
            assertTrue(tag, rules.isSend(app, tag, rid));
            saveCont.accept(rid, 5);
            // The second refusal shows the block holds on repeated calls rather than clearing
            // after one refusal.
            assertFalse(tag, rules.isSend(app, tag, rid));
            assertFalse(tag, rules.isSend(app, tag, rid));
            saveTime.accept(rid, past); // the window of 2 hours has passed
            // Once the stored time is more than noadwait (2 h) old, one request goes through and
            // the failure count is reset to 0.
            assertTrue(tag, rules.isSend(app, tag, rid));
            assertEquals(tag, 0, (int) getCont.apply(rid));
        }
        // fvideo has no row above and no stored count or limit, and it is expected to send.
        assertTrue(rules.isSend(app, "fvideo", "send-fvideo"));
    }

    @Test
    public void checkingDropsBeforePackageRulesThenAdopts() {
        // The test app's package is installed, so it is found by any deny or have list that names
        // it.
        String own = app.getPackageName();
        Intent deep = new Intent(Intent.ACTION_VIEW, Uri.parse("rulesapp://open"));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = own;
        ri.activityInfo.name = "DeepActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(deep, ri);

        // For a drop ad, the result is 5000 unless its deep link resolves. The empty link fails
        // here even though the deny list also names an installed package, so the drop rule is
        // applied first.
        assertEquals("5000", check(ad(true, "http://lp.example/x", "", own, "")));
        assertEquals("5000", check(ad(true, "http://lp.example/x", "nothere://open", "", "")));
        // A drop ad whose deep link resolves passes every rule.
        assertEquals("adopt", check(ad(true, "http://lp.example/x", "rulesapp://open", "", "")));
        // Without drop, a deny list naming an installed package gives 4003, even though the have
        // list is satisfied.
        assertEquals("4003", check(ad(false, "", "", own, own)));
        assertEquals("adopt", check(ad(false, "", "", "no.such.pkg", "")));
        // A have list naming only uninstalled packages gives 4003.
        assertEquals("4003", check(ad(false, "", "", "", "no.such.pkg")));
        // The have list is comma separated, and one installed entry is enough to pass.
        assertEquals("adopt", check(ad(false, "", "", "", "no.such.pkg," + own)));
    }

    /**
     * Sets only the fields these cases vary; the landing page, deep link and package lists are the
     * inputs Checking is tested on.
     */
    private static AdEntity ad(boolean drop, String lpg, String dplink, String deny, String have) {
        AdEntity ad = new AdEntity();
        ad.isdrop = drop;
        ad.lpg = lpg;
        ad.dplink = dplink;
        ad.denypkg = deny;
        ad.havepkg = have;
        return ad;
    }

    /**
     * Returns "adopt" or the intercept code. The one-element array lets the anonymous callback
     * store the result. The result stays null if neither callback has run by the time Checking
     * returns, so the assertions also require the callback to run synchronously.
     */
    private String check(AdEntity ad) {
        final String[] out = {null};
        rules.Checking(app, ad, new RuleCheckCallBack() {
            @Override
            public void adopt() {
                out[0] = "adopt";
            }

            @Override
            public void intercept(ErrorCode code) {
                out[0] = code.getCode();
            }
        });
        return out[0];
    }

    @Test
    public void reportRuleSendsEachUrlAndTellsOfEachOneSent() throws Exception {
        adserver.AdServer server = TestServer.get();
        String b = server.base();
        // Three URLs: two under /t/, the second ending in "@@", and a third under /gone/.
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(b + "/t/rr?n=1", b + "/t/rr?n=2@@", b + "/gone/rr?n=3"));
        List<String> told = Collections.synchronizedList(new ArrayList<String>());
        // told::add collects each URL the listener reports as sent.
        new ReportRule.Builder().arrayList(urls).sendTypeId(523).setRequestListener(told::add)
                .build().sendReportTrack();
        // Waits until the last URL has reached the server and two reports have come in.
        waitFor(() -> server.hits().contains("/gone/rr?n=3") && told.size() >= 2);
        // Gives a late third report time to arrive, so the exact-list assertion below would catch
        // it.
        Thread.sleep(300);
        // Runs any listener calls posted to the main looper before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The server sees the second URL without its "@@" suffix.
        assertTrue(server.hits().containsAll(Arrays.asList("/t/rr?n=1", "/t/rr?n=2")));
        // Only the two /t/ URLs are reported, in order and without "@@"; the /gone/ request
        // reaches the server but is not reported.
        assertEquals(Arrays.asList(b + "/t/rr?n=1", b + "/t/rr?n=2"), told);
    }
}
