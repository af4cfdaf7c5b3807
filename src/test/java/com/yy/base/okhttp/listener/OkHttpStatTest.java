/*
 * Checks that HTTP calls made through OkHttpUtils report a NetStatMetrics record to the
 * OkHttpStatDelegate hook. setUp installs a hook that stores each record under its URL and reports
 * the stat switch as on. stat() posts to a URL, optionally cancels, waits for the call's own
 * callback, then polls until that URL's record arrives. tearDown removes the hook so that later
 * tests are not reported into this map.
 */
package com.yy.base.okhttp.listener;

import static org.junit.Assert.*;

import com.yy.base.env.RuntimeContext;
import com.yy.base.example.ExampleApplication;
import com.yy.base.okhttp.*;
import com.yy.base.okhttp.OkHttpUtilsTest.Res;
import com.yy.base.okhttp.request.*;
import com.yy.base.utils.network.NetworkUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.concurrent.*;

import okhttp3.mockwebserver.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class OkHttpStatTest {
    @Rule public final MockWebServer server = new MockWebServer();
    /**
     * Written by the stat hook and read by the test thread, keyed by request URL, so each test
     * uses a distinct path.
     */
    private final Map<String, NetStatMetrics> stats = new ConcurrentHashMap<>();

    @Before
    public void setUp() {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        // Without a retryer, a failed call ends on its origin URL instead of being sent to a
        // backup URL, which keeps the failure codes below from the origin.
        RequestCall.setRetryerCallBack(null);
        OkHttpStatDelegate.setOnStat(new OkHttpStatDelegate.OnStat() {
            public void onStat(NetStatMetrics m) { stats.put(m.getUrl(), m); }
            public boolean isStatSwitchOn() { return true; }
        });
    }

    @After
    public void tearDown() {
        OkHttpStatDelegate.setOnStat(null);
    }

    private NetStatMetrics stat(String url, boolean cancel) {
        RequestCall call = OkHttpUtils.getDefault().post().url(url).build();
        Res res = new Res();
        call.execute(res);
        // Cancelling after execute() has started the asynchronous call is what gives the cancelled
        // finish reason checked below.
        if (cancel) call.cancel();
        res.await();
        // The metric can land after the callback has returned, so the map is polled rather than
        // read once.
        OkHttpUtilsTest.waitFor(() -> stats.containsKey(url));
        return stats.get(url);
    }

    @Test
    public void finishedCallReportsCodeMethodUrlTimingsAndBytes() {
        server.enqueue(new MockResponse().setResponseCode(201).setBody("12345").setHeadersDelay(30, TimeUnit.MILLISECONDS));
        NetStatMetrics m = stat(server.url("/s").toString(), false);
        // Expected: 201 from the mock, POST, finish reason 0 for a normal end, 5 body bytes, a new
        // socket, http/1.1, and the biz tag of this call type.
        assertEquals("201 POST 0 5 false http/1.1 FTQuicNetRequestCall", m.getCode() + " " + m.getMethod() + " "
                + m.getFinishedReason() + " " + m.getReceivedByteCount() + " " + m.getSocketReused() + " "
                + m.getProtocol() + " " + m.getBizTag().logTag());
        // The 30 ms header delay must appear between the request-header start and the
        // response-header end, and every phase must fit inside the total time.
        assertTrue(m.getConnectStart() <= m.getConnectEnd() && m.getConnectEnd() <= m.getRequestHeaderStart()
                && m.getRequestHeaderStart() + 30 <= m.getResponeHeaderEnd() && m.getResponeHeaderEnd() <= m.getTotalTimeMs());
    }

    @Test
    public void failedAndCancelledCallsReportErrorCodeAndReason() throws Exception {
        server.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS));
        NetStatMetrics m = stat(server.url("/c").toString(), true);
        // A cancelled call reports ERROR_CODE_OTHER with reason 2; after the server shuts down,
        // the refused connection reports ERROR_CODE_CONNECT_REFUSED with reason 1.
        assertEquals(NetworkUtils.ERROR_CODE_OTHER + " 2", m.getCode() + " " + m.getFinishedReason());
        server.shutdown();
        m = stat(server.url("/r").toString(), false);
        assertEquals(NetworkUtils.ERROR_CODE_CONNECT_REFUSED + " 1", m.getCode() + " " + m.getFinishedReason());
    }
}
