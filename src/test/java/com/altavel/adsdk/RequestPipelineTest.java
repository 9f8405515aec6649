/*
 * Sends one ad request body through HttpUtil's task queue and checks that the listener gets the
 * parsed AdEntity, or an error, on the main looper's thread. createPostParams builds a JSON body
 * with slotid, device, app and geo. That body is posted to getXUrl(), and the server's hit log
 * confirms that /phone/get.php was reached. The error test posts to a path the server lacks and to
 * an unreachable host. Both must end in onError with a non-empty message.
 */
package com.altavel.adsdk;

import static com.altavel.adsdk.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.altavel.adsdk.entity.AdEntity;
import com.altavel.adsdk.net.AltavelAdAPI;
import com.altavel.adsdk.net.HttpUtil;
import com.altavel.adsdk.net.TaskEntity;
import com.altavel.adsdk.parser.AdParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A POST through the task pool, delivered to the listener on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class RequestPipelineTest {

    /** Records the outcome and the thread it came on. */
    static class Listener implements TaskEntity.OnResultListener {
        /**
         * Whichever callback runs sets its own field; done() turns true once either is set, and
         * waitFor polls it.
         */
        TaskEntity result, error;
        Thread thread;

        @Override
        public void onResult(Object o) {
            result = (TaskEntity) o;
            thread = Thread.currentThread();
        }

        @Override
        public void onError(Object o) {
            error = (TaskEntity) o;
            thread = Thread.currentThread();
        }

        boolean done() {
            return result != null || error != null;
        }
    }

    @Test
    public void postedBodyComesBackAsParsedAdOnMainThread() throws Exception {
        adserver.AdServer server = TestServer.get();
        Application app = RuntimeEnvironment.getApplication();
        AdManager.getInstance().initAdManager(app, "pipe-app");
        String body = HttpUtil.createPostParams(app, "pipe-app", "banner", 0, 640, 100);
        JSONObject json = new JSONObject(body);
        assertEquals("banner", json.getString("slotid"));
        assertTrue(json.has("device") && json.has("app") && json.has("geo"));
        int before = server.hits().size();

        Listener l = new Listener();
        // The task id passed here, 259, is expected back in result.taskId.
        HttpUtil.AddTaskToQueueHead(AltavelAdAPI.getInstance().getXUrl(), body, 259, new AdParser(), l);
        waitFor(l::done);

        assertNull(l.error);
        // Delivery happens on the main looper's thread, whatever thread ran the request.
        assertSame(Looper.getMainLooper().getThread(), l.thread);
        assertEquals(259, l.result.taskId);
        AdEntity ad = (AdEntity) l.result.outObject;
        assertEquals(0, ad.res);
        assertEquals(server.base() + "/t/imp?ad=b1", ad.imp.get(0));
        // Only hits after before are searched, so an earlier request to the same path does not
        // count.
        assertTrue(server.hits().subList(before, server.hits().size()).contains("/phone/get.php"));
    }

    @Test
    public void serverErrorAndUnreachableHostEndInOnError() throws Exception {
        adserver.AdServer server = TestServer.get();
        String body = HttpUtil.createPostParams(RuntimeEnvironment.getApplication(), "pipe-app", "banner", 0, 1, 1);
        // One URL reaches the server but a missing path, the other reaches no server; both must
        // fail through onError alone.
        for (String url : new String[]{server.base() + "/no/such.php", "http://127.0.0.1:1/phone/get.php"}) {
            Listener l = new Listener();
            HttpUtil.AddTaskToQueueHead(url, body, 259, new AdParser(), l);
            waitFor(l::done);
            assertNull(url, l.result);
            assertNotNull(url, l.error.errorMsg);
            // The URL is passed as the assertion message so a failure names the case.
            assertFalse(url, l.error.errorMsg.errorMessage.isEmpty());
            assertSame(Looper.getMainLooper().getThread(), l.thread);
        }
    }
}
