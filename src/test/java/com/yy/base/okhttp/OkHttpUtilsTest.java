/*
 * Tests OkHttpUtils under Robolectric against a MockWebServer: its request builders, callbacks,
 * network-dependent timeouts, and the hooks from its init callback. Res collects a string body or
 * an error, and waitFor polls while draining the main looper. network fakes the active connection
 * and broadcasts the change, and fresh clears the static OkHttpUtils instance and the NetworkUtils
 * receiver so the next getDefault builds anew. Because the init callback is static too, the test
 * that sets it resets it to null in a finally block.
 */
package com.yy.base.okhttp;

import static android.net.ConnectivityManager.*;
import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.yy.base.env.RuntimeContext;
import com.yy.base.example.ExampleApplication;
import com.yy.base.okhttp.callback.Callback;
import com.yy.base.okhttp.callback.FileCallBack;
import com.yy.base.okhttp.request.RequestCall;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.network.NetworkUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import okhttp3.*;
import okhttp3.mockwebserver.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class OkHttpUtilsTest {
    /**
     * As a rule, the server starts before each test and shuts down after it.
     */
    @Rule public final MockWebServer server = new MockWebServer();

    public static class Res extends Callback<String> {
        public volatile String body;
        public volatile Exception error;
        public int id;
        /**
         * Parsing reads the body as a string; the id given to the builder is passed through to
         * onResponse.
         */
        public String parseNetworkResponse(Response r, int id) throws Exception { return r.body().string(); }
        public void onError(Call c, Exception e, int id) { error = e; }
        public void onResponse(String s, int id) { this.id = id; body = s; }
        /**
         * Executes asynchronously, then blocks until either body or error is set.
         */
        public Res run(RequestCall call) { call.execute(this); return await(); }
        public Res await() { waitFor(() -> body != null || error != null); return this; }
    }

    /**
     * Polls for up to five seconds, draining the main looper and parking 20 ms each pass, and
     * fails with "timed out".
     */
    public static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(20_000_000L);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Sets the active network (type < 0: none) and broadcasts the change. */
    public static void network(int type, int subtype) {
        Context app = RuntimeContext.sApplicationContext;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
        // The broadcast followed by an idle lets registered receivers react before the method
        // returns.
        app.sendBroadcast(new Intent(CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new getDefault(), with NetworkUtils registered on this test's application (both static). */
    public static OkHttpUtils fresh() throws Exception {
        // Both fields are static; nulling them lets init and getDefault rebuild with the current
        // settings and context.
        for (Field f : new Field[]{OkHttpUtils.class.getDeclaredField("mDefaultInstance"), NetworkUtils.class.getDeclaredField("sReceiver")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        NetworkUtils.init(RuntimeContext.sApplicationContext);
        return OkHttpUtils.getDefault();
    }

    @Before
    public void setUp() {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        RuntimeContext.sIsDebuggable = false;
        RequestCall.setRetryerCallBack(null);
    }

    @Test
    public void eachMethodSendsItsRequestAndHandsTheParsedResult() throws Exception {
        File file = Files.writeString(new File(RuntimeContext.sApplicationContext.getCacheDir(), "up").toPath(), "file").toFile();
        String url = server.url("/p").toString();
        OkHttpUtils u = OkHttpUtils.getDefault();
        // There is one builder per HTTP method, and only the GET also sets id 7 and a header.
        RequestCall[] calls = {u.get().url(url).addHeader("H", "v").id(7).addParams("q", "a b").build(),
                u.post().url(url).addParams("k", "v").build(),
                u.postString().url(url).content("s").mediaType(MediaType.parse("application/json")).build(),
                u.postByte().url(url).content(new byte[]{'b'}).build(), u.postFile().url(url).file(file).build(),
                u.put().url(url).requestBody("put").build(), u.delete().url(url).build(),
                u.patch().url(url).requestBody(RequestBody.create(null, "patch")).build(), u.head().url(url).addParams("h", "1").build()};
        // Each expected entry is method, path, body and Content-Type. The H header is appended for
        // the GET, a space in a param is encoded as %20, and null means no Content-Type was sent.
        String[] sent = {"GET /p?q=a%20b  null v", "POST /p k=v application/x-www-form-urlencoded",
                "POST /p s application/json; charset=utf-8", "POST /p b application/proto",
                "POST /p file application/octet-stream", "PUT /p put text/plain;charset=utf-8",
                "DELETE /p  null", "PATCH /p patch null", "HEAD /p?h=1  null"};
        for (int i = 0; i < calls.length; i++) {
            server.enqueue(new MockResponse().setBody("ok"));
            Res r = new Res().run(calls[i]);
            // HEAD yields an empty body, and only the GET carries id 7, so for example the last
            // entry compares "0" with ""+0.
            assertEquals((i < 8 ? "ok" : "") + (i == 0 ? 7 : 0), r.body + r.id);
            RecordedRequest q = server.takeRequest();
            assertEquals(sent[i], q.getMethod() + " " + q.getPath() + " " + q.getBody().readUtf8() + " "
                    + q.getHeader("Content-Type") + (i == 0 ? " " + q.getHeader("H") : ""));
        }
    }

    @Test
    public void fileCallBackSavesTheBodyAndErrorsReachOnError() throws Exception {
        server.enqueue(new MockResponse().setBody("saved"));
        // out is a one-element array so the anonymous callback can store the saved file.
        File dir = new File(RuntimeContext.sApplicationContext.getCacheDir(), "dir"), out[] = {null};
        // The callback writes into dir/f even though dir does not exist beforehand.
        OkHttpUtils.getDefault().get().url(server.url("/f").toString()).build().execute(new FileCallBack(dir.getPath(), "f") {
            public void onError(Call c, Exception e, int id) { fail(e.toString()); }
            public void onResponse(File f, int id) { out[0] = f; }
        });
        waitFor(() -> out[0] != null);
        assertEquals("saved", Files.readString(new File(dir, "f").toPath()));

        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        Res r = new Res().run(OkHttpUtils.getDefault().get().url(server.url("/404").toString()).build());
        // An HTTP 404 reaches onError with the code in the message.
        assertTrue(r.body + r.error, r.error.getMessage().contains("404"));
        server.shutdown();
        r = new Res().run(OkHttpUtils.getDefault().get().url(server.url("/").toString()).build());
        // With the server down, the error is a ConnectException.
        assertTrue(String.valueOf(r.error), r.error instanceof ConnectException);
    }

    /**
     * Switches the network, then reads the read timeout of the current default client.
     */
    private static long timeout(int type, int subtype) {
        network(type, subtype);
        return OkHttpUtils.getDefault().getOkHttpClient().readTimeoutMillis();
    }

    @Test
    public void networkChangeSetsTimeoutAndEvictsIdleConnections() throws Exception {
        OkHttpUtils.setInitCallBack(null);
        // The three underscore-separated millisecond values are used here for wifi, LTE and UMTS;
        // the third, 60000, is rejected and 12000 is used instead.
        SettingFlags.setStringValue("httptimeoutvalue", "8000_10000_60000");
        network(TYPE_WIFI, 0);
        // The instance is rebuilt after the flag and the network are set, so its first timeout is
        // the wifi value.
        OkHttpUtils u = fresh();
        assertEquals(8000, u.getOkHttpClient().connectTimeoutMillis());
        server.enqueue(new MockResponse().setBody("x"));
        new Res().run(u.get().url(server.url("/").toString()).build());
        ConnectionPool pool = u.getOkHttpClient().connectionPool();
        // One idle connection sits in the pool after the request, and the network change must
        // evict it.
        waitFor(() -> pool.idleConnectionCount() == 1);
        assertEquals(10000, timeout(TYPE_MOBILE, NETWORK_TYPE_LTE));
        waitFor(() -> pool.idleConnectionCount() == 0);
        assertEquals(12000, timeout(TYPE_MOBILE, NETWORK_TYPE_UMTS)); // 60000 is out of range
        SettingFlags.removeKey("httptimeoutvalue");
        // Without the flag, the values become 7000 for wifi, 9000 for LTE and 15000 for EDGE.
        assertEquals(7000, timeout(TYPE_WIFI, 0));
        assertEquals(7000, timeout(-1, 0)); // no network keeps the last value
        assertEquals(9000, timeout(TYPE_MOBILE, NETWORK_TYPE_LTE));
        assertEquals(15000, timeout(TYPE_MOBILE, NETWORK_TYPE_EDGE));
    }

    @Test
    public void initCallBackDnsAndInterceptorsAndTheClientWithoutThem() throws Exception {
        int[] seen = {-1}; // interceptors that a second caller of getDefault sees while the first sets it up
        OkHttpUtils.setInitCallBack(new OkHttpUtils.IOkHttpClientInitCallBack() {
            // api.test resolves to the mock server's host, which shows this DNS was installed.
            public Dns getDns() { return h -> Dns.SYSTEM.lookup("api.test".equals(h) ? server.getHostName() : h); }
            public Interceptor getCommonInterceptor() {
                // While getCommonInterceptor runs, a second thread calls getDefault, and the 300
                // ms park gives it time to record what it sees.
                new Thread(() -> seen[0] = OkHttpUtils.getDefault().getOkHttpClient().interceptors().size()).start();
                LockSupport.parkNanos(300_000_000L);
                return c -> c.proceed(c.request().newBuilder().header("X-C", "1").build());
            }
            public int closeConnectionTestType() { return DEFAULT_TEST; }
            public com.yy.grace.RequestInterceptor getRequestInterceptor() { return null; }
        });
        try {
            OkHttpUtils u = fresh();
            waitFor(() -> seen[0] >= 0);
            assertEquals(1, seen[0]);
            // This interceptor is added after construction and runs along with the common one,
            // giving X-C 1 and X-A 2.
            u.addInterceptor(c -> c.proceed(c.request().newBuilder().header("X-A", "2").build()));
            server.enqueue(new MockResponse().setBody("a"));
            server.enqueue(new MockResponse().setBody("b"));
            assertEquals("a", new Res().run(u.get().url("http://api.test:" + server.getPort()).build()).body);
            RecordedRequest q = server.takeRequest();
            assertEquals("1 2", q.getHeader("X-C") + " " + q.getHeader("X-A"));
            // This client leaves out both the common and the added interceptor, so neither header
            // is sent.
            OkHttpClient plain = u.getExculdeCommonInterceptorOkHttpClient();
            assertEquals("b", new Res().run(OkHttpUtils.get(plain).url(server.url("/").toString()).build()).body);
            q = server.takeRequest();
            assertEquals("null null", q.getHeader("X-C") + " " + q.getHeader("X-A"));
            // The added interceptor raises the count from the 1 seen earlier to 2.
            assertEquals(2, u.getOkHttpClient().interceptors().size());
        } finally {
            // The static callback and instance are reset so later tests get a default client
            // without these hooks.
            OkHttpUtils.setInitCallBack(null);
            fresh();
        }
    }
}
