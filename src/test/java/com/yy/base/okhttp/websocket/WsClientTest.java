/*
 * Drives WsClient against MockWebServer's WebSocket support. Three lists record the events: events
 * holds what the client callback saw, got holds what the server received, and peers holds the
 * server-side sockets. Network changes are simulated through the shadow ConnectivityManager and a
 * connectivity broadcast. Reconnect timers run on the main looper, so await() advances that
 * looper's clock in steps while real threads do the socket I/O. setUp resets NetworkUtils'
 * receiver, installs a token header, starts the server and opens a watched client; tearDown
 * destroys the client and shuts the server down.
 */
package com.yy.base.okhttp.websocket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.yy.base.env.RuntimeContext;
import com.yy.base.example.ExampleApplication;
import com.yy.base.okhttp.websocket.ws.WsStat;
import com.yy.base.utils.SettingFlagBaseKeys;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.network.NetworkUtils;
import com.yy.hago.xlog.KLogUtils;
import com.yy.hago.xlog.LogOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class WsClientTest {
    private final MockWebServer server = new MockWebServer();
    private final List<String> events = new CopyOnWriteArrayList<>(); // what the client's callback saw
    private final List<String> got = new CopyOnWriteArrayList<>(); // what the server received
    private final List<WebSocket> peers = new CopyOnWriteArrayList<>(); // server ends
    /**
     * Returned by isEnableBackgroundReconnect, which can run on another thread; one test flips it
     * partway through.
     */
    private volatile boolean allowBackground;
    private Application app;
    private WsClient client;

    private final WebSocketListener serverListener = new WebSocketListener() {
        public void onOpen(WebSocket ws, Response r) { peers.add(ws); }
        public void onMessage(WebSocket ws, String t) { got.add(t); }
        public void onMessage(WebSocket ws, ByteString b) { got.add(b.hex()); }
        // Echoes the close with 1000 so the handshake completes; got records the code the client
        // sent.
        public void onClosing(WebSocket ws, int code, String reason) { got.add("close:" + code); ws.close(1000, null); }
    };

    private final WsCallback callback = new WsCallback() {
        public void onConnecting(WsClient c, String uri, int code) { events.add("connecting"); }
        public void onConnectSucceed(WsClient c, String uri) { events.add("open"); }
        public void onConnectFailed(WsClient c, String uri, int code) { events.add("failed"); }
        public void onResponse(WsClient c, String uri, String text) { events.add("text:" + text); }
        public void onResponse(WsClient c, String uri, byte[] b) { events.add("bytes:" + ByteString.of(b).hex()); }
        public void onDisconnect(WsClient c, String uri, int code) { events.add("disconnect:" + code); }
        public void onError(WsClient c, String uri, int code, String msg) { events.add("error"); }
        public boolean isEnableBackgroundReconnect(WsClient c, String uri) { return allowBackground; }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RuntimeContext.sApplicationContext = app;
        RuntimeContext.sPhoneSuperLow = false;
        // NetworkUtils registers once per process; an earlier test class's application holds that receiver.
        Field f = NetworkUtils.class.getDeclaredField("sReceiver");
        f.setAccessible(true);
        // With the field cleared, init() registers a fresh receiver on this test's application.
        f.set(null, null);
        NetworkUtils.init(app);
        setNetwork(true);
        WsClient.setDns(null);
        // The token header is checked on the first upgrade request below.
        WsClient.setHeadersCreator(new HeadersCreator() {
            public Headers headers() { return Headers.of("token", "t1"); }
            public String getCurToken() { return "t1"; }
        }, false);
        server.start();
        client = new WsClient(server.url("/ws").toString());
        client.setWsCallback(callback);
        // Without this, the broadcasts sent by net() would not reach the client.
        client.watchNetChange();
    }

    @After
    public void tearDown() throws Exception {
        client.destroy();
        server.shutdown();
    }

    private void setNetwork(boolean up) {
        // A null active network is what the code reads as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Changes the network as the system would: the connectivity broadcast, delivered on the main thread. */
    private void net(boolean up) {
        setNetwork(up);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast before net() returns, so callers can
        // assert on its effects at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MockResponse fail() { return new MockResponse().setResponseCode(500); }

    private MockResponse upgrade() { return new MockResponse().withWebSocketUpgrade(serverListener); }

    private int n(String event) { return Collections.frequency(events, event); }

    /** Waits up to 5 s, moving the main looper's clock (and so the reconnect timer) 100 ms a step. */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            // Fails the test once 5 s of real time have passed without the condition being met.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            // Gives the socket threads real time to run between clock steps.
            Thread.sleep(20);
        }
    }

    @Test
    public void openConnectsWithHeadersAndCarriesMessages() throws Exception {
        // Sending before open() is rejected.
        assertFalse(client.send("early"));
        server.enqueue(upgrade().setHeadersDelay(300, TimeUnit.MILLISECONDS));
        client.open();
        // The 300 ms header delay keeps the client connecting, and a send is still refused in that
        // state.
        assertFalse(client.send("early")); // still connecting
        await(() -> n("open") == 1);
        assertEquals(Arrays.asList("connecting", "open"), events);
        assertEquals("t1", server.takeRequest().getHeader("token"));
        // Once the client is open, the outgoing queue reports 0 entries and 0 length.
        assertEquals(0, client.queueSize());
        assertEquals(0, client.queueLength());
        assertTrue(client.send("hi"));
        assertTrue(client.send(new byte[]{1, 2}));
        assertTrue(client.send(ByteString.of((byte) 3)));
        // An empty byte array is not sent, so the server sees only three messages.
        assertFalse(client.send(new byte[0]));
        await(() -> got.size() == 3);
        assertEquals(Arrays.asList("hi", "0102", "03"), got);
        peers.get(0).send("yo");
        peers.get(0).send(ByteString.of((byte) 9));
        // Four events: connecting, open, and the two server messages in order.
        await(() -> events.size() == 4);
        assertEquals(Arrays.asList("text:yo", "bytes:09"), events.subList(2, 4));
    }

    @Test
    public void serverCloseBlocksReconnectUntilOpen() throws Exception {
        server.enqueue(upgrade());
        server.enqueue(upgrade());
        client.open();
        await(() -> n("open") == 1);
        // The server closes with KICKOFF_CODE, which the client reports as disconnect:4000.
        peers.get(0).close(WsClient.KICKOFF_CODE, "kicked");
        await(() -> events.contains("disconnect:4000"));
        // After a kickoff, neither the network returning nor going to the foreground reconnects.
        net(false);
        net(true);
        client.changeToForeground();
        // Waiting for the client's close frame lets any reconnect attempt show up before the count
        // is checked.
        await(() -> got.contains("close:1000"));
        assertEquals(1, n("connecting"));
        // An explicit open() lifts the block and uses the second queued upgrade.
        client.open();
        await(() -> n("open") == 2);
    }

    @Test
    public void failedConnectBacksOffUntilLimit() throws Exception {
        // A limit of 2 means one first attempt plus two retries: three 500s, three errors and
        // three connecting events, then a single failed.
        client.setMaxReconnectTime(2);
        server.enqueue(fail());
        server.enqueue(fail());
        server.enqueue(fail());
        client.open();
        await(() -> n("error") == 1);
        Thread.sleep(200); // real time passes, the looper clock does not: the retry waits
        assertEquals(1, server.getRequestCount());
        await(() -> n("failed") == 1 && n("error") == 3);
        assertEquals(3, n("connecting"));
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void networkLossClosesAndReturnReconnectsAtOnce() throws Exception {
        server.enqueue(upgrade());
        // While offline, open() does not start connecting, and no events are recorded.
        net(false);
        client.open();
        assertTrue(events.isEmpty());
        net(true);
        // Counted right after net(true) without awaiting, which shows the reconnect starts on the
        // broadcast itself.
        assertEquals(1, n("connecting"));
        await(() -> n("open") == 1);
        net(false);
        // Losing the network drops the socket at once: status becomes CONNECT_NONE and both queue
        // measures read -1.
        assertEquals(WsStatus.CONNECT_NONE, client.getStatuse());
        assertEquals(-1, client.queueSize());
        assertEquals(-1, client.queueLength());
        await(() -> got.contains("close:1000"));
    }

    @Test
    public void backgroundOverThreeMinutesStopsReconnecting() throws Exception {
        server.enqueue(upgrade());
        server.enqueue(upgrade());
        server.enqueue(upgrade());
        client.open();
        await(() -> n("open") == 1);
        client.changeToForeground(); // connected: nothing to do
        client.changeToBackground();
        // 181 s of looper time passes the three-minute background limit.
        shadowOf(Looper.getMainLooper()).idleFor(181, TimeUnit.SECONDS);
        net(false);
        net(true);
        // Past that limit in the background, a network return does not reconnect.
        assertEquals(1, n("connecting"));
        client.changeToForeground();
        // Returning to the foreground reconnects at once.
        assertEquals(2, n("connecting"));
        await(() -> n("open") == 2);
        client.changeToBackground();
        shadowOf(Looper.getMainLooper()).idleFor(181, TimeUnit.SECONDS);
        // With background reconnect allowed, a network return reconnects even after the limit.
        allowBackground = true;
        net(false);
        net(true);
        assertEquals(3, n("connecting"));
        await(() -> n("open") == 3);
    }

    @Test
    public void destroyCancelsPendingRetryAndNetworkWatch() throws Exception {
        server.enqueue(fail());
        client.open();
        await(() -> n("error") == 1);
        // The failed attempt has left a retry scheduled; destroy() must drop it together with the
        // network watcher.
        client.destroy();
        net(false);
        net(true);
        // Ten seconds of looper time in 1 s steps, with real pauses, so a surviving retry or
        // reconnect would have run.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(30);
        }
        // One request and one connecting event prove that nothing ran after destroy().
        assertEquals(1, server.getRequestCount());
        assertEquals(1, n("connecting"));
    }

    private static boolean logged(String start, String part) {
        // A WsStat log line matches when it starts with the given prefix and also contains the
        // given part.
        return ShadowLog.getLogsForTag("WsStat").stream().anyMatch(l -> l.msg.startsWith(start) && l.msg.contains(part));
    }

    @Test
    public void statsReachWsStatWhenSwitchOn() throws Exception {
        // Sets up logging at info level so that WsStat lines reach ShadowLog, where logged() reads
        // them.
        KLogUtils.init(app, "p", "p", false, app.getCacheDir().getPath());
        KLogUtils.updateLogLevel(LogOptions.LEVEL_INFO);
        SettingFlags.setBoolean(SettingFlagBaseKeys.KEY_WS_METRIC_SWITCH, true);
        SettingFlags.setIntValue(SettingFlagBaseKeys.KEY_WS_METRIC_PERCENT, 999);
        SettingFlags.setIntValue(SettingFlagBaseKeys.KEY_NORMAL_METRIC_PERCENT, 0);
        // sampled by the clock's millisecond: 999 of 1000 pass, so retry a few times
        for (int i = 0; i < 5 && !SettingFlagBaseKeys.isWsMetricSwitchOn(); i++) {
            Thread.sleep(2);
            SettingFlagBaseKeys.onPerformanceConfigDataUpdated();
        }
        // Three reconnects cover the sequence: a 500, an upgrade that is kicked off, and a second
        // upgrade reached by open().
        client.setMaxReconnectTime(3);
        server.enqueue(fail());
        server.enqueue(upgrade());
        server.enqueue(upgrade());
        client.open();
        await(() -> n("open") == 1);
        peers.get(0).close(WsClient.KICKOFF_CODE, "bye");
        await(() -> events.contains("disconnect:4000"));
        client.open();
        // The reopen after the kickoff logs as a first-time connect false with connectTimes 1.
        await(() -> logged("open success connectTimes: 1,", "firstConnect: false"));
        assertTrue(logged("fail open: false, firstConnect: true, connectTimes: 1,", "code: -104")); // the 500
        // The first success came on the second attempt, after the 500.
        assertTrue(logged("open success connectTimes: 2,", "pongCount: 0, firstConnect: true"));
        // The kickoff is logged as a failure while the connection was open, with code 4000.
        assertTrue(logged("fail open: true, firstConnect: true, connectTimes: 2,", "code: 4000"));
        int count = ShadowLog.getLogsForTag("WsStat").size();
        // With the switch off and the config reapplied, a direct stat call adds no log line.
        SettingFlags.setBoolean(SettingFlagBaseKeys.KEY_WS_METRIC_SWITCH, false);
        SettingFlagBaseKeys.onPerformanceConfigDataUpdated();
        WsStat.statWsOpenSucess(1, 1, 0, true, 1);
        assertEquals(count, ShadowLog.getLogsForTag("WsStat").size());
        for (String key : new String[]{SettingFlagBaseKeys.KEY_WS_METRIC_SWITCH, SettingFlagBaseKeys.KEY_WS_METRIC_PERCENT,
                SettingFlagBaseKeys.KEY_NORMAL_METRIC_PERCENT}) {
            // Removing the keys and reapplying the config leaves no metric settings behind for
            // later tests.
            SettingFlags.removeKey(key);
        }
        SettingFlagBaseKeys.onPerformanceConfigDataUpdated();
    }
}
