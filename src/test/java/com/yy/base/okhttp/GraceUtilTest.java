/*
 * Drives GraceUtil's asynchronous get, post and file download, plus its synchronous download,
 * against a local MockWebServer. It also checks how SettingFlags keys change the TLS 1.3 handling
 * of the supplied client and the retry count. setUp clears those keys, installs an init callback
 * whose DNS records each looked-up host, supplies a plain OkHttpClient factory and starts the
 * server. tearDown clears the stat listener and the keys and stops the server. Callbacks land in
 * Result, which the test polls with await while draining the Robolectric main looper.
 */
package com.yy.base.okhttp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.base.env.RuntimeContext;
import com.yy.base.example.ExampleApplication;
import com.yy.base.okhttp.request.OkHttpStatDelegate;
import com.yy.base.utils.SettingFlags;
import com.yy.grace.Call;
import com.yy.grace.Callback;
import com.yy.grace.Response;
import com.yy.grace.ResponseBody;
import com.yy.grace.converter.file.FileCallback;
import com.yy.grace.network.okhttp.ClientProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class GraceUtilTest {
    /**
     * These are the settings keys a test may change; they are removed before and after each test
     * so values do not carry over.
     */
    private static final String[] KEYS = {"grace_enable_tls_1_3", "grace_enable_retry", "grace_error_retry_times"};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    /**
     * The lists are thread-safe because the DNS hook and the callbacks may run off the test
     * thread.
     */
    private final List<String> lookups = new CopyOnWriteArrayList<>();
    private final List<String> stats = new CopyOnWriteArrayList<>();

    /**
     * Stores whichever of body or error arrives and sets the volatile done flag last, so a reader
     * that sees done also sees the value.
     */
    static class Result<T> implements Callback<T> {
        volatile T body;
        volatile Throwable error;
        volatile boolean done;

        public void onResponse(Call<T> call, Response<T> response) {
            body = response.body();
            done = true;
        }

        public void onFailure(Call<T> call, Throwable t) {
            error = t;
            done = true;
        }

        /**
         * Polls for up to five seconds, draining the main looper each pass because callbacks may
         * be posted there, and fails with "no callback" on timeout.
         */
        Result<T> await() throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no callback", done);
            return this;
        }
    }

    /**
     * Adds FileCallback's progress reports and a cancel flag that the download consults.
     */
    static class FileResult extends Result<File> implements FileCallback<File> {
        final List<Long> progress = new CopyOnWriteArrayList<>();
        volatile boolean cancel;

        public void onProgress(long current, long total) {
            progress.add(current);
        }

        public boolean isCancel() {
            return cancel;
        }
    }

    @Before
    public void setUp() throws Exception {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        RuntimeContext.sIsDebuggable = false;
        for (String key : KEYS) {
            SettingFlags.removeKey(key);
        }
        GraceUtil.setInitCallBack(new OkHttpUtils.IOkHttpClientInitCallBack() {
            public Dns getDns() {
                // Delegates to the system resolver but records each host, so a test can tell
                // whether this DNS was used.
                return host -> {
                    lookups.add(host);
                    return Dns.SYSTEM.lookup(host);
                };
            }

            public okhttp3.Interceptor getCommonInterceptor() {
                return null;
            }

            public int closeConnectionTestType() {
                return DEFAULT_TEST;
            }

            public com.yy.grace.RequestInterceptor getRequestInterceptor() {
                return null;
            }
        });
        // Tests replace this supplier when they need their own client.
        GraceUtil.setOkHttpClient(OkHttpClient::new);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        OkHttpStatDelegate.setOnStat(null);
        for (String key : KEYS) {
            SettingFlags.removeKey(key);
        }
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    @Test
    public void getSendsQueryAndHeadersAndHandsBackBody() throws Exception {
        server.enqueue(new MockResponse().setBody("got"));
        Result<String> r = new Result<>();
        GraceUtil.get(url("/g"), Collections.singletonMap("a", "1"), Collections.singletonMap("X-H", "v"), r);
        assertEquals("got", r.await().body);
        RecordedRequest req = server.takeRequest();
        // Query args are appended to the URL, and headers go onto the request.
        assertEquals("/g?a=1", req.getPath());
        assertEquals("v", req.getHeader("X-H"));
    }

    @Test
    public void postSendsFormAndHeaders() throws Exception {
        server.enqueue(new MockResponse().setBody("posted"));
        server.enqueue(new MockResponse().setBody("empty"));
        Result<String> r = new Result<>();
        GraceUtil.post(url("/p"), Collections.singletonMap("a", "1"), Collections.singletonMap("X-H", "v"), r);
        assertEquals("posted", r.await().body);
        RecordedRequest req = server.takeRequest();
        assertEquals("POST", req.getMethod());
        // Args are sent form-encoded in the request body.
        assertEquals("a=1", req.getBody().readUtf8());
        assertEquals("v", req.getHeader("X-H"));
        // null args and headers: an empty form is posted
        Result<String> r2 = new Result<>();
        GraceUtil.post(url("/p"), null, null, r2);
        assertEquals("empty", r2.await().body);
        assertEquals(0, server.takeRequest().getBodySize());
    }

    @Test
    public void httpErrorAndNetworkFailureReachOnFailure() throws Exception {
        // A 404 counts as a failure: error is set and body stays null.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("nope"));
        Result<String> r = new Result<>();
        GraceUtil.get(url("/missing"), null, null, r);
        assertNotNull(r.await().error);
        assertNull(r.body);
        String dead = url("/p");
        // Once the server is shut down the next connect fails, which exercises the network-error
        // path.
        server.shutdown();
        Result<String> r2 = new Result<>();
        GraceUtil.post(dead, null, null, r2);
        assertNotNull(r2.await().error);
    }

    @Test
    public void downloadFileWritesFileWithoutSign() throws Exception {
        server.enqueue(new MockResponse().setBody("file body"));
        File target = new File(tmp.getRoot(), "d/plain.txt");
        Result<File> r = new Result<>();
        // With an empty sign no checksum applies, and the missing "d" directory gets created for
        // the file.
        GraceUtil.downloadFile(url("/f"), target.getPath(), "", r);
        assertEquals(target, r.await().body);
        assertEquals("file body", new String(java.nio.file.Files.readAllBytes(target.toPath()), "UTF-8"));
    }

    @Test
    public void downloadFileChecksMd5() throws Exception {
        String content = "signed content";
        String md5 = ByteString.encodeUtf8(content).md5().hex();
        server.enqueue(new MockResponse().setBody(content));
        server.enqueue(new MockResponse().setBody(content));
        File ok = new File(tmp.getRoot(), "ok.bin");
        Result<File> r = new Result<>();
        // An upper-case hex digest still matches the lower-case one, so the comparison ignores
        // case.
        GraceUtil.downloadFile(url("/f"), ok.getPath(), md5.toUpperCase(), r);
        assertEquals(ok, r.await().body);
        assertTrue(ok.exists());

        File bad = new File(tmp.getRoot(), "bad.bin");
        Result<File> r2 = new Result<>();
        // With a mismatched digest the call fails and no file is left at the target path.
        GraceUtil.downloadFile(url("/f"), bad.getPath(), "00000000000000000000000000000000", r2);
        assertNotNull(r2.await().error);
        assertNull(r2.body);
        assertFalse(bad.exists());
    }

    @Test
    public void fileCallbackHearsProgressAndCanCancel() throws Exception {
        byte[] data = new byte[20000];
        String md5 = ByteString.of(data).md5().hex();
        // The body is 20000 zero bytes, and the last progress value reported equals that full
        // length.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(data)));
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(data)));
        File file = new File(tmp.getRoot(), "big.bin");
        FileResult r = new FileResult();
        GraceUtil.downloadFile(url("/big"), file.getPath(), md5, r);
        assertEquals(file, r.await().body);
        assertEquals(Long.valueOf(20000), r.progress.get(r.progress.size() - 1));

        FileResult c = new FileResult();
        // Cancelling from the start fails the download and leaves no file, even though the
        // previous run had written one at this path.
        c.cancel = true;
        GraceUtil.downloadFile(url("/big"), file.getPath(), md5, c);
        assertNotNull(c.await().error);
        assertFalse(file.exists());
    }

    @Test
    public void downloadFileSyncReturnsBody() throws Exception {
        server.enqueue(new MockResponse().setBody("sync body"));
        // The synchronous variant returns the Response directly, and try-with-resources closes its
        // body.
        try (ResponseBody body = GraceUtil.downloadFileSync(url("/s")).body()) {
            assertEquals("sync body", body.string());
        }
    }

    @Test
    public void setOkHttpClientFollowsTls13Flag() throws Exception {
        // Records the URL of each request that passes through the stat hook.
        OkHttpStatDelegate.setOnStat(new OkHttpStatDelegate.OnStat() {
            public void onStat(com.yy.base.okhttp.listener.NetStatMetrics metrics) {
                stats.add(metrics.getUrl());
            }

            public boolean isStatSwitchOn() {
                return true;
            }
        });
        List<String> seenByOwn = new CopyOnWriteArrayList<>();
        OkHttpClient own = new OkHttpClient.Builder().addInterceptor(chain -> {
            seenByOwn.add(chain.request().url().encodedPath());
            return chain.proceed(chain.request());
        }).build();
        server.enqueue(new MockResponse().setBody("on"));
        server.enqueue(new MockResponse().setBody("off"));

        // With the TLS 1.3 flag at its default, the request is counted by the stat hook and
        // resolved through the recording DNS.
        GraceUtil.setOkHttpClient(() -> own);
        Result<String> on = new Result<>();
        GraceUtil.get(url("/on"), null, null, on);
        assertEquals("on", on.await().body);
        assertEquals(Collections.singletonList(url("/on")), stats);
        assertTrue(lookups.contains(server.getHostName()));
        Method client = ClientProvider.class.getDeclaredMethod("client");
        client.setAccessible(true);
        // Reflection reads the client ClientProvider holds; all three of its timeouts equal
        // OkHttpUtils' default timeout value.
        OkHttpClient used = (OkHttpClient) client.invoke(null);
        long timeout = OkHttpUtils.getDefault().getTimeoutValue();
        assertEquals(timeout, used.connectTimeoutMillis());
        assertEquals(timeout, used.readTimeoutMillis());
        assertEquals(timeout, used.writeTimeoutMillis());

        // The supplier is installed again after the flag is switched off. This time the supplied
        // client's own interceptor sees the request, ClientProvider returns that same instance,
        // and the stat count stays at 1.
        SettingFlags.setBoolean("grace_enable_tls_1_3", false);
        GraceUtil.setOkHttpClient(() -> own);
        Result<String> off = new Result<>();
        GraceUtil.get(url("/off"), null, null, off);
        assertEquals("off", off.await().body);
        assertTrue(seenByOwn.contains("/off"));
        assertSame(own, client.invoke(null));
        assertEquals(1, stats.size());
    }

    @Test
    public void retryFollowsSettings() throws Exception {
        SettingFlags.setBoolean("grace_enable_tls_1_3", false);
        // TLS 1.3 handling and OkHttp's own connection retry are both off, so only GraceUtil's
        // retry setting decides how many requests are made.
        GraceUtil.setOkHttpClient(() -> new OkHttpClient.Builder().retryOnConnectionFailure(false).build());
        // The server drops the connection after reading the request, which the client sees as a
        // network failure.
        MockResponse drop = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);

        // Two retries allow three attempts: two dropped and one that succeeds, for a request count
        // of 3.
        SettingFlags.setIntValue("grace_error_retry_times", 2);
        server.enqueue(drop);
        server.enqueue(drop);
        server.enqueue(new MockResponse().setBody("third"));
        Result<String> r = new Result<>();
        GraceUtil.get(url("/r"), null, null, r);
        assertEquals("third", r.await().body);
        assertEquals(3, server.getRequestCount());

        // One retry allows two attempts, both dropped, so the call fails and the count goes from 3
        // to 5.
        SettingFlags.setIntValue("grace_error_retry_times", 1);
        server.enqueue(drop);
        server.enqueue(drop);
        Result<String> r2 = new Result<>();
        GraceUtil.get(url("/r"), null, null, r2);
        assertNotNull(r2.await().error);
        assertEquals(5, server.getRequestCount());

        // With retry disabled only one attempt is made (count 6), even though the retry times
        // value is still 1.
        SettingFlags.setBoolean("grace_enable_retry", false);
        server.enqueue(drop);
        Result<String> r3 = new Result<>();
        GraceUtil.get(url("/r"), null, null, r3);
        assertNotNull(r3.await().error);
        assertEquals(6, server.getRequestCount());
    }
}
