/*
 * Robolectric tests drive the public OpenInstall API end to end against a local HttpServer. setUp
 * points fm.server at that server, so HttpClient rewrites every URL to it. The handler queues each
 * request's path and decoded body, and answers from the status and answer fields. Result records
 * the listener callback, and await idles the main looper while waiting for it. Each test calls
 * init, then getInstall or getWakeUp, and checks the result and the posts in order; tearDown
 * resets global state.
 */
package com.fm.openinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.listener.AppWakeUpListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;
import com.fm.openinstall.util.Logger;
import com.fm.openinstall.util.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OpenInstallTest {

    /** What a listener received. */
    static class Result implements AppInstallListener, AppWakeUpListener {
        /**
         * volatile so a write from whichever thread runs the callback is seen by await's loop.
         * data and error are written before done, so they are visible once done reads true.
         */
        volatile boolean done;
        AppData data;
        Error error;

        public void onInstallFinish(AppData appData, Error error) {
            this.data = appData;
            this.error = error;
            done = true;
        }

        public void onWakeUpFinish(AppData appData, Error error) {
            // Both listener kinds share one recording path, so a single Result serves getInstall
            // and getWakeUp.
            onInstallFinish(appData, error);
        }

        Result await() throws InterruptedException {
            // Up to 200 rounds of 25 ms, about 5 seconds in all. Idling the main looper first runs
            // any callback posted there before done is checked again.
            for (int i = 0; i < 200 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            // Fails here when no callback arrived in time, instead of returning with null data.
            assertTrue("listener called", done);
            return this;
        }
    }

    private Context context;
    private HttpServer server;
    /** Each post the server received: its path, a space, then its decoded form body. */
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /**
     * status and answer apply to paths outside /report/. They are volatile because the server's
     * thread reads what the test thread sets.
     */
    private volatile int status = 200;
    private volatile String answer = "";

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Points sourceDir at a file that does not exist, so getLocalData gives null and install
        // data comes from the server unless a test sets an APK.
        context.getApplicationInfo().sourceDir = new File("missing.apk").getAbsolutePath();
        // Port 0 lets the system pick a free port, which is read back for fm.server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The whole body is decoded at once, so the & and = separators stay and checks such as
            // contains("appKey=key") work.
            posts.add(path + " " + URLDecoder.decode(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            byte[] body = path.startsWith("/report/") ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            // Report paths always get an empty 200, and other paths get status and answer. Length
            // -1 tells HttpServer no body follows; 0 would mean chunked.
            exchange.sendResponseHeaders(path.startsWith("/report/") ? 200 : status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // HttpClient reads this property on every call, so it must be set before the first post.
        System.setProperty("fm.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // Resets OpenInstall and logging after each test, and clears fm.server so later code does
        // not post to a stopped server.
        OpenInstall.destory();
        Logger.debug = false;
        System.clearProperty("fm.server");
        server.stop(0);
    }

    private String nextPost() throws InterruptedException {
        // Returns null after 10 seconds without a post, so a missing post shows up as a
        // NullPointerException in the caller's check.
        return posts.poll(10, TimeUnit.SECONDS);
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * The last path segment is URL-safe Base64 of the JSON with no line breaks and padding kept.
     */
    private static String cLink(String json) {
        return "https://app.openlink.cc/c/"
                + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Test
    public void initTakesTheKeyFromMetaDataAndRefusesNone() throws Exception {
        // init(context) looks for the key in meta-data and must throw IllegalArgumentException
        // when there is none.
        try {
            OpenInstall.init(context);
            fail("init without a key");
        } catch (IllegalArgumentException expected) {
        }
        Bundle metaData = new Bundle();
        metaData.putString("com.openinstall.APP_KEY", "metaKey");
        // Sets meta-data on Robolectric's stored package info, so later package manager lookups
        // return the key.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        OpenInstall.init(context);

        // A c link triggers a post without any server answer, and its body shows which key init
        // took.
        OpenInstall.getWakeUp(link(cLink("{\"c\":\"ch1\"}")), new Result());
        assertTrue(nextPost().contains("appKey=metaKey"));
    }

    @Test
    public void debugSwitchesLogging() {
        OpenInstall.init(context, "key");
        OpenInstall.setDebug(true);
        // isValidIntent(null) serves here only as a call that logs while debug is on.
        assertFalse(OpenInstall.isValidIntent(null));
        assertFalse(ShadowLog.getLogsForTag("OpenInstall").isEmpty());

        ShadowLog.clear();
        OpenInstall.setDebug(false);
        assertFalse(OpenInstall.isValidIntent(null));
        assertTrue(ShadowLog.getLogsForTag("OpenInstall").isEmpty());
    }

    @Test
    public void wakeUpFromCLinkThenTheSameIntentIsRefused() throws Exception {
        OpenInstall.init(context, "key");
        // c links carry their data in the URL, so the first post is already the link report.
        Intent intent = link(cLink("{\"c\":\"ch1\",\"d\":\"x\"}"));
        Result result = new Result();
        OpenInstall.getWakeUp(intent, result);
        assertEquals("ch1", result.await().data.getChannel());
        assertEquals("x", result.data.getData());
        String report = nextPost();
        assertTrue(report, report.startsWith("/report/link/ ") && report.contains("channelCode=ch1")
                && report.contains("url=" + intent.getData()) && report.contains("appKey=key"));

        Result again = new Result();
        // The same Intent given again is refused with INVALID_INTENT.
        OpenInstall.getWakeUp(intent, again);
        assertEquals(Error.INVALID_INTENT, again.await().error.getCode());
    }

    @Test
    public void wakeUpFromHLinkAsksTheServer() throws Exception {
        OpenInstall.init(context, "key");
        // An h link sends its last segment to /decode/ and uses the server's JSON reply; the link
        // report follows as the second post.
        answer = "{\"c\":\"ch2\",\"d\":\"y\"}";
        Result result = new Result();
        OpenInstall.getWakeUp(link("https://openlink.cc/h/abc"), result);
        assertEquals("ch2", result.await().data.getChannel());
        assertEquals("y", result.data.getData());
        assertTrue(nextPost().startsWith("/decode/abc "));
        assertTrue(nextPost().contains("channelCode=ch2"));
    }

    @Test
    public void wakeUpRefusesOtherHostsAndPaths() throws Exception {
        OpenInstall.init(context, "key");
        Result otherHost = new Result();
        // A foreign host gives INVALID_INTENT. The right host with an unknown first segment, or
        // with a segment that is not Base64, gives DATA_ERROR.
        OpenInstall.getWakeUp(link("https://example.com/c/e30"), otherHost);
        assertEquals(Error.INVALID_INTENT, otherHost.await().error.getCode());

        Result otherPath = new Result();
        OpenInstall.getWakeUp(link("https://openlink.cc/x/e30"), otherPath);
        assertEquals(Error.DATA_ERROR, otherPath.await().error.getCode());

        Result notBase64 = new Result();
        OpenInstall.getWakeUp(link("https://openlink.cc/c/a!"), notBase64);
        assertEquals(Error.DATA_ERROR, notBase64.await().error.getCode());
    }

    @Test
    public void destoryThenInitAgainAnswersWakeUp() throws Exception {
        OpenInstall.init(context, "key");
        OpenInstall.destory();
        // Checks that after destory a second init takes effect and its new key is the one posted.
        OpenInstall.init(context, "key2");
        Result result = new Result();
        OpenInstall.getWakeUp(link(cLink("{\"c\":\"ch3\"}")), result);
        assertEquals("ch3", result.await().data.getChannel());
        assertTrue(nextPost().contains("appKey=key2"));
    }

    @Test
    public void installFromTheApkSigningBlockIsReported() throws Exception {
        // The temp APK's signing block holds the JSON under CHANNEL_BLOCK_ID. The data is read
        // locally, so the only post is the install report.
        context.getApplicationInfo().sourceDir =
                ResponseTest.apk(Utils.CHANNEL_BLOCK_ID, "{\"c\":\"apk\",\"d\":\"z\"}", "").getPath();
        OpenInstall.init(context, "key");
        Result result = new Result();
        OpenInstall.getInstall(result);
        assertEquals("apk", result.await().data.getChannel());
        assertEquals("z", result.data.getData());
        String report = nextPost();
        assertTrue(report, report.startsWith("/report/install/ ") && report.contains("channelCode=apk"));
    }

    @Test
    public void installFromTheEocdComment() throws Exception {
        // With no signing block, the channel comes from the EOCD comment fallback in
        // Utils.getLocalData.
        context.getApplicationInfo().sourceDir = ResponseTest.apk(0, null, "{\"c\":\"zip\"}").getPath();
        OpenInstall.init(context, "key");
        Result result = new Result();
        OpenInstall.getInstall(result);
        assertEquals("zip", result.await().data.getChannel());
    }

    @Test
    public void installWithMarketAsksTheServer() throws Exception {
        context.getApplicationInfo().sourceDir =
                ResponseTest.apk(Utils.CHANNEL_BLOCK_ID, "{\"m\":\"store\",\"c\":\"apk\"}", "").getPath();
        answer = "{\"c\":\"remote\"}";
        OpenInstall.init(context, "key");
        Result result = new Result();
        OpenInstall.getInstall(result);
        assertEquals("remote", result.await().data.getChannel());
        assertTrue(nextPost().startsWith("/unbind/ "));
    }

    @Test
    public void installFromTheServerOnlyOnce() throws Exception {
        // With no APK data, the first post is /unbind/, carrying the device fields from
        // Utils.createParams and the key.
        answer = "{\"c\":\"srv\",\"d\":\"w\"}";
        OpenInstall.init(context, "key");
        Result result = new Result();
        OpenInstall.getInstall(result);
        assertEquals("srv", result.await().data.getChannel());
        assertEquals("w", result.data.getData());
        String post = nextPost();
        assertTrue(post, post.startsWith("/unbind/ ") && post.contains("model=") && post.contains("appKey=key"));
        // After one successful fetch, isValidInstall turns false and a second getInstall reports
        // INVALID_INSTALL.
        assertFalse(OpenInstall.isValidInstall());

        Result again = new Result();
        OpenInstall.getInstall(again);
        assertEquals(Error.INVALID_INSTALL, again.await().error.getCode());
    }

    private Error installError() throws InterruptedException {
        // Clears the FM_config preferences before each attempt, so nothing an earlier attempt
        // stored there carries over.
        context.getSharedPreferences("FM_config", Context.MODE_PRIVATE).edit().clear().commit();
        Result result = new Result();
        OpenInstall.getInstall(result);
        assertNull(result.await().data);
        return result.error;
    }

    @Test
    public void installErrors() throws Exception {
        OpenInstall.init(context, "key");
        status = 401;
        answer = "bad key";
        Error error = installError();
        // A non-200 status reaches the listener as the error code with the body as message, and
        // installs stay valid afterwards.
        assertEquals(401, error.getCode());
        assertEquals("bad key", error.getMessage());
        assertTrue(OpenInstall.isValidInstall());

        status = 200;
        answer = "";
        // An empty 200 body gives INVALID_INSTALL, and a body that is not JSON gives DATA_ERROR.
        assertEquals(Error.INVALID_INSTALL, installError().getCode());
        answer = "not json";
        assertEquals(Error.DATA_ERROR, installError().getCode());

        // Removing the active network makes getInstall report NETWORK_NULL, and installs still
        // count as valid.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(Error.NETWORK_NULL, installError().getCode());
        assertTrue(OpenInstall.isValidInstall());
    }
}
