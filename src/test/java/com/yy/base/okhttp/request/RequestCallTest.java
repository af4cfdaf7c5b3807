/*
 * Tests RequestCall's monitor and retry hooks. The test class itself serves as both callbacks, and
 * each hook appends one line to log, so a test compares the whole ordered sequence. get() queues
 * the given mock status codes and builds a GET with tag "T". When the origin fails, the sequence
 * is originErr, a request for a backup URL, one retry to /b, and then a response or failure event
 * that names both the origin and the final URL. Unknown hosts and an absent network skip the
 * retry, and the synchronous path reports nothing.
 */
package com.yy.base.okhttp.request;

import static com.yy.base.okhttp.OkHttpUtilsTest.network;
import static org.junit.Assert.*;

import com.yy.base.env.RuntimeContext;
import com.yy.base.example.ExampleApplication;
import com.yy.base.okhttp.OkHttpUtils;
import com.yy.base.okhttp.OkHttpUtilsTest.Res;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import android.net.ConnectivityManager;

import java.net.*;
import java.util.*;
import java.util.concurrent.TimeUnit;

import okhttp3.*;
import okhttp3.mockwebserver.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class RequestCallTest implements RequestCall.IMonitorCallBack, RequestCall.IRetryerCallBack {
    @Rule public final MockWebServer server = new MockWebServer();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by onStart, so that ev() can flag any later event that carries a different call index.
     */
    private int index;

    private static String path(String url) { return HttpUrl.parse(url).encodedPath(); }

    /** Logs one monitor event; an index other than the start's is marked. */
    private void ev(String name, int i, String origin, String url) {
        // For example, a 4-byte response that came from the backup after an /a origin is logged as
        // "response 4 /a>/b".
        log.add(name + (i == index ? " " : " BAD-INDEX ") + path(origin) + ">" + path(url));
    }

    public void onStart(int i, String o, String u, Map<String, String> h) { index = i; ev("start", i, o, u); }
    public void onCancel(int i, String o, String u, Map<String, String> h) { ev("cancel", i, o, u); }
    public void onFailure(int i, String o, String u, Throwable e, Map<String, String> h) { ev("failure", i, o, u); }
    public void onResponse(int i, String o, String u, long size, Map<String, String> h) { ev("response " + size, i, o, u); }
    /**
     * Every backup request is sent to /b on the same mock server, so a retry takes the next queued
     * response.
     */
    public String getBackUpUrl(String o) { log.add("backup " + path(o)); return server.url("/b").toString(); }
    public void onRetrySuccess(String u) { log.add("retryOk " + path(u)); }
    public void onRetryError(String u, Exception e) { log.add("retryErr " + path(u)); }
    public void onOriginError(String o, Exception e) { log.add("originErr " + path(o)); }

    @Before
    public void setUp() {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        RuntimeContext.sIsDebuggable = false;
        // Reports Wi-Fi as up so that retries are allowed; the no-network test switches the type
        // to -1.
        network(ConnectivityManager.TYPE_WIFI, 0);
        RequestCall.setMonitor(this);
        RequestCall.setRetryerCallBack(this);
    }

    @After
    public void tearDown() {
        RequestCall.setMonitor(null);
        RequestCall.setRetryerCallBack(null);
    }

    private RequestCall get(String path, int... codes) {
        for (int code : codes) server.enqueue(new MockResponse().setResponseCode(code).setBody("fine"));
        // The fixed tag "T" is what cancelTag("T") matches in the cancel test.
        return OkHttpUtils.getDefault().get().url(server.url(path).toString()).tag("T").build();
    }

    @Test
    public void failureRetriesTheBackupUrlOnceAndReportsTheResult() {
        // The 500 on /a triggers one retry to /b, whose 200 with body "fine" (4 bytes) is reported
        // as success.
        assertEquals("fine", new Res().run(get("/a", 500, 200)).body);
        assertEquals(List.of("start /a>/a", "originErr /a", "backup /a", "response 4 /a>/b", "retryOk /b"), log);
        log.clear();
        // Here the backup answers 503, so retryErr comes first and the failure is reported against
        // /b.
        assertNotNull(new Res().run(get("/a", 500, 503)).error);
        assertEquals(List.of("start /a>/a", "originErr /a", "backup /a", "retryErr /b", "failure /a>/b"), log);
    }

    @Test
    public void noRetryForUnknownHostOrWithoutNetwork() {
        // This DNS throws for every host, so the call fails before reaching the server and the log
        // shows no backup step.
        OkHttpClient noDns = new OkHttpClient.Builder().dns(h -> { throw new UnknownHostException(h); }).build();
        Res r = new Res().run(OkHttpUtils.get(noDns).url(server.url("/a").toString()).build());
        assertTrue(r.error instanceof UnknownHostException);
        // Type -1 stands for no network: the 500 on /n then ends in failure without a backup
        // request.
        network(-1, 0);
        assertNotNull(new Res().run(get("/n", 500)).error);
        assertEquals(List.of("start /a>/a", "originErr /a", "failure /a>/a", "start /n>/n", "originErr /n", "failure /n>/n"), log);
    }

    @Test
    public void cancelAndCancelTagEndInOnError() {
        RequestCall.setRetryerCallBack(null); // a cancel is a failure that a retryer may retry
        // One delayed response per call, so neither call can finish before it is cancelled.
        server.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS));
        RequestCall call = get("/c");
        Res r = new Res();
        call.execute(r);
        call.cancel();
        assertNotNull(r.await().error);
        r = new Res();
        get("/t").execute(r);
        // Cancelling by tag produces a failure with no cancel event, unlike call.cancel() above.
        OkHttpUtils.getDefault().cancelTag("T");
        assertNotNull(r.await().error);
        assertEquals(List.of("start /c>/c", "cancel /c>/c", "failure /c>/c", "start /t>/t", "failure /t>/t"), log);
    }

    @Test
    public void perCallTimeoutsAndSynchronousExecute() throws Exception {
        String[] seen = new String[1];
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(4, TimeUnit.SECONDS).addInterceptor(c -> {
            // Records the timeouts the chain actually applies, so the per-call overrides can be
            // checked.
            seen[0] = c.readTimeoutMillis() + " " + c.writeTimeoutMillis() + " " + c.connectTimeoutMillis();
            return c.proceed(c.request());
        }).build();
        String url = server.url("/s").toString();
        server.enqueue(new MockResponse().setBody("sync"));
        assertEquals("sync", OkHttpUtils.get(client).url(url).build().execute().body().string());
        // The client's 4 s read timeout is kept; write and connect stay at OkHttp's 10 s defaults.
        assertEquals("4000 10000 10000", seen[0]);
        assertEquals(List.of(), log); // the synchronous path reports nothing
        server.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS));
        try {
            // The 200 ms read timeout is shorter than the 1 s header delay, so execute() throws;
            // in this form write and connect become 15 s.
            OkHttpUtils.get(client).url(url).build().readTimeOut(200).execute();
            fail();
        } catch (SocketTimeoutException expected) {
            assertEquals("200 15000 15000", seen[0]);
        }
    }
}
