/*
 * Keeps one websocket to a fixed URL open and reconnects it, using OkHttpWsClientWrap with a 30 s
 * connect timeout and a 20 s ping interval. open() or a change in network state leads to
 * connect(). connect() builds a GET request with headers from the shared static HeadersCreator,
 * swaps in a new socket under the instance lock and marks it CONNECTING. The listener ignores
 * events from any socket that is no longer current and moves the status to success or failure; on
 * failure it schedules tryReconnect with growing delays through one reusable task on
 * YYTaskExecutor. Reconnecting stops when the attempt cap is reached, when a server close code has
 * been recorded, when the network is down, or when the app has been in background for over three
 * minutes without permission from the callback. watchNetChange must run before open(), because
 * mNetValid stays false until it does.
 */
package com.yy.base.okhttp.websocket;

import android.net.NetworkInfo;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.okhttp.websocket.ws.OkHttpWsClientWrap;
import com.yy.base.okhttp.websocket.ws.RealWebSocket;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.network.NetworkChangeListener;
import com.yy.base.utils.network.NetworkUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WsClient implements NetworkChangeListener {
    private final static String TAG = "WsClient";
    private final static String TAG_CONNECT = "长连接状态";

    /**
     * Takes a fresh value from the global counter on every connect(), including reconnects, and
     * identifySeq() returns it.
     */
    public int mConnectSeq = 0;
    public static int sSeq = 0;

    /**
     * Post-increment returns the current value and then advances it, so across all clients the
     * first connect gets 0 and the next gets 1.
     */
    public static int newSocketSeq() {
        return sSeq++;
    }

    /**
     * Both values are in seconds; the constructor passes them with TimeUnit.SECONDS.
     */
    private static final long PING_INTERVAL = 20;
    private static final long CONNECT_TIMEOUT = 30;
    //切回到后台最大重连时间 3分钟
    private static final long BACKGROUND_MAX_TIME_RECONNECT = 3 * 60 * 1000;
    /**
     * Also used as the modulus in reconnectInterval when mMaxReconnect is not positive.
     */
    private static final int DEFAULT_RECONNECT_COUNT_MAX = 8;

    private static final int RECONNECT_MAX_TIME = 0;

    /**
     * Sent with code 1000 on every close this client starts.
     */
    private static final String MYSELF_CLOSE_REASON = "close by myself";


    //被踢线时的错误码
    public static final int KICKOFF_CODE = 4000;
    public static final int KICKOFF_CODE_BY_OUR_OTHER_APP = 4004;
    public static final int BANNED_CODE = 4002;
    //token解析失败
    public static final int TOKEN_PARSE_FAIL = 4101;
    public static final int MYSELF_CLOSE_CODE = 1000;
    //测试环境不在域名白名单中
    public static final int TEST_ENV_NOT_IN_WHITE_LIST = 4010;
    public static final int UNKNOWN_DISCONNECT = 0;
    /**
     * onClosing sets this to the server's close code. Any non-zero value makes tryReconnect return
     * early until open() resets it.
     */
    private int disconnectReason = UNKNOWN_DISCONNECT;

    public static final int NETWORK_UNAVAILABLE_CODE = -2;
    public static final int UNKNOWN_CODE = -1;
    public static final int NO_TOKEN = 100;
    public static final int ERROR_URL = 101;
    public static final int CONNECT_SUCCESS = 102;
    public static final int CONNECTING = 103;

    /**
     * 重连的url
     */
    private String mUri;
    /**
     * Builds every socket for this client, with the timeouts and DNS fixed at construction.
     */
    private OkHttpWsClientWrap mHagoWsClient;
    /**
     * 回调
     */
    private WsCallback mWsCallback;
    /**
     * 创建头部信息
     */
    private static HeadersCreator mHeadersCreator;

    /**
     * Static, so setHeadersCreator affects the next connect of every client.
     */
    private static volatile boolean mUseGzip = false;
    /**
     * websocket
     */
    private volatile WebSocket mWebSocket;
    /**
     * 当前状态
     */
    private volatile WsStatus mCurStatus = WsStatus.CONNECT_NONE;
    /**
     * 当前重连次数
     */
    private int mCurReconnectCount = 0;
    /**
     * 最大重连此数
     */
    private int mMaxReconnect = DEFAULT_RECONNECT_COUNT_MAX;
    /**
     * 网络是否可用
     */
    private boolean mNetValid;
    /**
     * 是否打开了长连接
     */
    private boolean mOpen = false;

    /**
     * The App switch to background, and create mBackgroundTime recording the time. If the value is -1, it mean not in background
     */
    private long mBackgroundTime = -1;
    /**
     * Read only in the constructor, so setDns takes effect only for clients created after the
     * call.
     */
    private static volatile Dns mDns;

    /**
     * 设置头部创建者以及是否使用gzip
     *
     * @param headersCreator
     * @param useGzip
     */
    public static void setHeadersCreator(HeadersCreator headersCreator, boolean useGzip) {
        mHeadersCreator = headersCreator;
        mUseGzip = useGzip;
    }

    public static boolean isUseSupportGzip() {
        return mUseGzip;
    }

    /**
     * 构造函数
     *
     * @param uri 要连接的地址
     */
    public WsClient(@NonNull String uri) {
        mUri = uri;
        mHagoWsClient = new OkHttpWsClientWrap.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .pingInterval(PING_INTERVAL, TimeUnit.SECONDS)
                .dns(mDns)
                .build();
    }

    public static void setDns(Dns dns) {
        mDns = dns;
    }

    /**
     * 长连接标识
     * 用于不同长连接之间区分使用
     *
     * @return
     */
    public int identifySeq() {
        return mConnectSeq;
    }

    /**
     * 打开长连接
     */
    public void open() {
        mOpen = true;
        // Clears any recorded server close code so that reconnect attempts are allowed again.
        disconnectReason = UNKNOWN_DISCONNECT;
        // mNetValid starts false and is refreshed only by watchNetChange, onChange and
        // changeToForeground.
        if (mNetValid) {
            MLog.info(TAG_CONNECT, "打开");
            connect("打开");
        } else {
            MLog.info(TAG_CONNECT, "打开：失败，网络未连接");
        }
    }

    /**
     * 注册网络变化监听
     */
    public void watchNetChange() {
        //只监听网络变化，确定初始网络状态
        mNetValid = NetworkUtils.isNetworkAvailable(RuntimeContext.sApplicationContext);
        NetworkUtils.addNetworkChangeListener(this);
    }

    public void removeWatchNet() {
        NetworkUtils.removeNetworkChangeListener(this);
    }

    @Override
    public void onChange(int type, NetworkInfo info) {
        boolean valid = NetworkUtils.isNetworkAvailable(RuntimeContext.sApplicationContext);
        // Only a real change of availability is acted on; repeated callbacks with the same state
        // return here.
        if (valid == mNetValid) {
            return;
        }
        mNetValid = valid;

        if (!mOpen) {//通道未打开，仅更新网络状态
            return;
        }

        if (mNetValid) {//网络可用，立即开启长连接
            MLog.info(TAG, "the network is connected, tryReconnect right now");
            // A restored network gets the full reconnect budget again instead of inheriting
            // earlier failures.
            mCurReconnectCount = 0;
            tryReconnect(0, "发起重连：网络连接状态变成已连接");
        } else {//网络不可用，关闭长连接
            MLog.info(TAG, "the network  disconnected");
            // Resets the status to CONNECT_NONE and schedules nothing; the next change to
            // available reconnects.
            close(true, "网络连接状态变成未连接，关闭长连接; 等待网络连接再重试");
        }
    }

    /**
     * 发送String消息
     */
    public boolean send(String content) {
        // Each field is read once, so the check and the send use the same socket even if close()
        // clears the field in between.
        final WebSocket ws = mWebSocket;
        final WsStatus st = mCurStatus;
        if (!checkWs(ws, st)) {
            return false;
        }
        return ws.send(content);
    }

    /**
     * 发送ByteString消息
     */
    public boolean send(byte[] content) {
        // A null or empty array is refused before the connection state is looked at.
        if (content == null || content.length == 0) {
            return false;
        }
        final WebSocket ws = mWebSocket;
        final WsStatus st = mCurStatus;
        if (!checkWs(ws, st)) {
            return false;
        }
        return ws.send(ByteString.of(content));
    }

    public boolean send(ByteString byteString) {
        final WebSocket ws = mWebSocket;
        final WsStatus st = mCurStatus;
        if (!checkWs(ws, st)) {
            return false;
        }
        return ws.send(byteString);
    }

    /**
     * 手动关闭长连接
     */
    public void close(boolean resetState, String reason) {
        MLog.info(TAG, "close resetState: %b, reasonLog: %s, mWebSocket: %s, mCurStatus: %s, mUri: %s",
                resetState, reason, mWebSocket, mCurStatus, mUri);
        WebSocket ws = mWebSocket;
        // Once the field is cleared, the listener's identity checks treat any later events from ws
        // as coming from a stale socket.
        mWebSocket = null;//立刻屏蔽掉所有来自websocket的消息
        if (ws != null) {
            MLog.info(TAG_CONNECT, "关闭连接,原因-%s 连接地址-%s 关闭前状态-%s", reason, mUri, mCurStatus);
            // With resetState false the status is left unchanged; the listener callers set
            // CONNECT_FAIL themselves.
            if (resetState) {
                setStatus(WsStatus.CONNECT_NONE);
            }
            ws.close(MYSELF_CLOSE_CODE, MYSELF_CLOSE_REASON);
        }
    }

    public long queueSize() {
        WebSocket ws = mWebSocket;
        // -1 means no socket exists.
        return ws != null ? ws.queueSize() : -1;
    }

    public int queueLength() {
        WebSocket ws = mWebSocket;
        // Queue length is available only from RealWebSocket; any other socket type reports -1.
        if (ws instanceof RealWebSocket) {
            return ((RealWebSocket) ws).queueLength();
        }
        return -1;
    }

    /**
     * 销毁
     */
    public void destroy() {
        // The pending reconnect is cancelled first so it cannot open a new socket after the client
        // is destroyed.
        YYTaskExecutor.removeTask(mReConnectTask);
        removeWatchNet();
        close(true, "销毁该条长连接");
        mWsCallback = null;
    }

    /**
     * 设置websocket回调
     */
    public void setWsCallback(WsCallback wsCallback) {
        mWsCallback = wsCallback;
    }

    public void setMaxReconnectTime(int reconnectTime) {
        // -1 removes the cap in tryReconnect. 0 makes every delayed attempt return at once,
        // without calling onConnectFailed.
        mMaxReconnect = reconnectTime;
    }

    /**
     * Reads the fields directly; changeToForeground uses it to decide whether to reconnect.
     */
    public boolean checkWs() {
        if (mWebSocket == null) {
            MLog.error(TAG, "web socket had not create");
            return false;
        }
        if (mCurStatus != WsStatus.CONNECT_SUCCESS) {
            MLog.error(TAG, "web socket had not connected");
            return false;
        }
        return true;
    }

    private boolean checkWs(WebSocket ws, WsStatus st) {
        if (ws == null) {
            MLog.error(TAG, "web socket had not create");
            return false;
        }
        if (st != WsStatus.CONNECT_SUCCESS) {
            MLog.error(TAG, "web socket had not connected");
            return false;
        }
        return true;
    }

    /**
     * Carries the log text into the delayed run.
     */
    public abstract class MyRunnable implements Runnable {
        public String tryLog;
    }

    /**
     * One shared instance, so removeTask cancels any earlier scheduled reconnect, and each new
     * schedule overwrites tryLog.
     */
    private final MyRunnable mReConnectTask = new MyRunnable() {
        @Override
        public void run() {
            tryReconnect(tryLog);
        }
    };

    /**
     * 客户端发起连接操作
     */
    public void connect(String connectLog) {
        mConnectSeq = newSocketSeq();
        MLog.info(TAG_CONNECT, "开始连接：%s 创建连接url: %s", connectLog, mUri);
        // 构造request对象
        Headers headers;
        // The static creator is used when set; otherwise the request carries empty headers.
        if (mHeadersCreator != null) {
            headers = mHeadersCreator.headers();
        } else {
            headers = new Headers.Builder().build();
        }
        Request request = new Request.Builder()
                .get()
                .headers(headers)
                .url(mUri)
                .build();
        //创建/切换连接，状态设置为CONNECTING,
        // The socket connects inside newWebSocket, so its listener waits on this lock (current())
        // until the socket is current and CONNECTING is set; else a fast open or failure is dropped.
        synchronized (this) {
            mWebSocket = mHagoWsClient.newWebSocket(request, mWebSocketListener);
            setStatus(WsStatus.CONNECTING);
            // onConnecting fires while the lock is held, so it runs before onOpen or onFailure for
            // this socket can proceed.
            if (mWsCallback != null) {
                mWsCallback.onConnecting(this, mUri, CONNECTING);
            }
        }
        WebSocket ws = mWebSocket;
        // A null socket gets no listener events, so the failure status and the next attempt with
        // backoff are handled here.
        if (ws == null) {
            setStatus(WsStatus.CONNECT_FAIL);
            //!!!listener wont call
            tryReconnect(reconnectInterval(), "发起重连：创建连接异常");
            MLog.info(TAG, "url: %s", mUri);
        } else {
            MLog.info(TAG, "[Socket:%s] connect url: %s", ws.hashCode(), mUri);
        }
    }

    /**
     * 尝试重连
     */
    private void tryReconnect(long delayMillis, String tryLog) {
        // Example: with the default cap of 8, the ninth scheduled attempt finds the count at 8,
        // calls onConnectFailed with 0 and stops. With a cap of 0 the else branch only logs.
        if (mMaxReconnect != -1 && mCurReconnectCount >= mMaxReconnect) {
            //无网络不提示重试失败
            if (mCurReconnectCount >= mMaxReconnect && mMaxReconnect > 0) {
                if (mWsCallback != null)
                    mWsCallback.onConnectFailed(this, mUri, 0);
                MLog.info(TAG, "connect failed after try max times:", mCurReconnectCount);
            } else {
                MLog.info(TAG, "tryReconnect failed, the status wrong %s", mCurStatus);
            }
            return;
        }
        MLog.info(TAG, "tryReconnect url: %s, dealy:%d", mUri, delayMillis);
        // At most one reconnect stays scheduled; a new request replaces the pending one.
        YYTaskExecutor.removeTask(mReConnectTask);
        // A delay of zero or less reconnects synchronously on the calling thread.
        if (delayMillis <= 0) {
            tryReconnect(tryLog);
        } else {
            mReConnectTask.tryLog = tryLog;
            YYTaskExecutor.execute(mReConnectTask, delayMillis);
        }
    }

    /**
     * 发起重连
     */
    public void tryReconnect(String tryLog) {
        // Unlike the delayed overload, this public entry does not check the attempt cap.
        if (disconnectReason != UNKNOWN_DISCONNECT) {
            MLog.info(TAG, "disconnectReason is %d ,stop reconnecting", disconnectReason);
            return;
        }
        if (!mNetValid) {
            MLog.info(TAG, "as the network is invalid, stop reconnecting");
            return;
        }
        //长连接在后台超过3分钟，就不重连
        long curTime = SystemClock.elapsedRealtime();
        // A positive mBackgroundTime means the app is in background. Example: entered at 100000
        // ms, now 290000 ms, so 190000 is over 180000 and no reconnect happens unless the callback
        // enables background reconnect.
        if (mBackgroundTime > 0 && (mWsCallback == null || !mWsCallback.isEnableBackgroundReconnect(this, mUri))) {
            long stayBackground = curTime - mBackgroundTime;
            stayBackground = Math.abs(stayBackground);
            //在后台超过3分钟才会disconnect
            if (stayBackground > BACKGROUND_MAX_TIME_RECONNECT) {
                MLog.info(TAG, "tryReconnect mBackgroundTime: %d, stay background: %d, exceed BACKGROUND_MAX_TIME_RECONNECT： %d"
                      , mBackgroundTime, stayBackground, BACKGROUND_MAX_TIME_RECONNECT);
                return;
            }
        }
        // Closing first clears the field, so callbacks from the old socket are ignored once the
        // new one is made.
        close(true, "重连：先关闭连接，再重连");
        connect(tryLog);
        // The count rises after connect() returns; onOpen sets it back to 0.
        mCurReconnectCount++;
    }

    private void setStatus(WsStatus status) {
        mCurStatus = status;
        switch (status) {
            case CONNECTING:
                MLog.info(TAG_CONNECT, "长连接连接中...");
                break;
            case CONNECT_SUCCESS:
                MLog.info(TAG_CONNECT, "长连接连接成功");
                break;
            case CONNECT_FAIL:
                MLog.info(TAG_CONNECT, "长连接连接失败");
                break;
            case CONNECT_NONE:
                MLog.info(TAG, "长连接状态重置");
                break;
            default:
                break;
        }
    }

    public WsStatus getStatuse() {
        return mCurStatus;
    }

    /**
     * 重连间隔时间，避免频繁重连
     *
     * @return ms
     */
    private final long[] intervals = new long[]{500L, 1000L, 3000L, 5000L, 8000L, 12000L};

    /**
     * index = count % max picks a base delay from intervals, plus random jitter of up to 500 ×
     * count ms. Example: count 2, max 8 gives index 2 and 3000 ms plus 0–1000 ms. An index of 6 or
     * 7 falls past the six entries and gives a flat 500 ms with no jitter.
     */
    private long reconnectInterval() {
        long baseDelay = 500;
        long jitter = 0;
        final int max = mMaxReconnect > 0 ? mMaxReconnect : DEFAULT_RECONNECT_COUNT_MAX;
        final int index = mCurReconnectCount % max;
        if (intervals.length > index) {
            baseDelay = intervals[index];
            jitter = (long) (Math.random() * 500.0 * mCurReconnectCount);
        }
        return baseDelay + jitter;
    }

    /**
     * Synchronized so that listener callbacks wait until connect() has stored the new socket and
     * set CONNECTING.
     */
    private synchronized WebSocket current() {
        return mWebSocket;
    }

    //region callback
    private WebSocketListener mWebSocketListener = new WebSocketListener() {

        @Override
        public void onOpen(final WebSocket webSocket, final Response response) {
            super.onOpen(webSocket, response);
            MLog.info(TAG, "[socket:%d] onOpen url: %s, response: %s", webSocket.hashCode(), mUri, response);
            // Events from any socket other than the current one are dropped.
            WebSocket ws = current();
            if (webSocket != ws) {
                if (!MLog.isLogLevelAboveDebug()) {
                    MLog.debug(TAG, "not current websocket onOpen");
                }
                return;
            }
            // A successful open cancels a pending retry and resets the attempt count, so later
            // failures start again from the shortest delay.
            YYTaskExecutor.removeTask(mReConnectTask);//去掉重试
            setStatus(WsStatus.CONNECT_SUCCESS);
            mCurReconnectCount = 0;
            if (mWsCallback != null) {
                mWsCallback.onConnectSucceed(WsClient.this, mUri);
            }
        }

        /**
         * 服务器返回的消息
         */
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            MLog.error(TAG, "服务器返回错误的格式");
            // Message handlers read the field without the lock; a socket replaced or cleared by
            // close() is ignored.
            WebSocket ws = mWebSocket;
            if (webSocket != ws) {
                if (!MLog.isLogLevelAboveDebug()) {
                    MLog.debug(TAG, "not current websocket onMessage.text");
                }
                return;
            }
            if (mWsCallback != null) {
                mWsCallback.onResponse(WsClient.this, mUri, text);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            WebSocket ws = mWebSocket;
            if (webSocket != ws) {
                if (!MLog.isLogLevelAboveDebug()) {
                    MLog.debug(TAG, "not current websocket onMessage.bytes");
                }
                return;
            }
            if (mWsCallback != null) {
                mWsCallback.onResponse(WsClient.this, mUri, bytes.toByteArray());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            MLog.info(TAG, "[socket:%d] onClosing url: %s, code: %d, reason: %s", webSocket.hashCode(), mUri, code, reason);
            WebSocket ws = mWebSocket;
            if (webSocket != ws) {
                if (!MLog.isLogLevelAboveDebug()) {
                    MLog.debug(TAG, "not current websocket onClosed");
                }
                return;
            }
            if (mWebSocket != null) {//mWebSocket为null说明自己正在reconnect，其它的按断网或服务器断开才会处理
                close(false, "服务器主动关闭");
            }
            setStatus(WsStatus.CONNECT_FAIL);
            MLog.error(TAG, "服务器自己关闭, code:" + code + ", reason:" + reason);
            // Recording the code blocks every later tryReconnect until open() clears it; no
            // reconnect is scheduled from here.
            disconnectReason = code;
            if (mWsCallback != null) {
                mWsCallback.onDisconnect(WsClient.this, mUri, code);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            MLog.info(TAG, "[socket:%d] onClosed url: %s, code: %d, reason: %s", webSocket.hashCode(), mUri, code, reason);

        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            MLog.info(TAG, "[socket:%d] onFailure url: %s, throwable: %s, response: %s", webSocket.hashCode(), mUri, t, response);
            // Uses current() so that a failure raised during newWebSocket waits for connect() to
            // publish the socket.
            WebSocket ws = current();
            if (webSocket != ws) {
                return;
            }
            if (mWebSocket != null) { //mWebSocket为null说明自己正在reconnect，自己主动关闭、服务器断开、网络断开才会处理
                close(false, "连接服务器失败，关闭后重试");
            }
            setStatus(WsStatus.CONNECT_FAIL);
            // The backoff is scheduled before onError is called.
            tryReconnect(reconnectInterval(), "发起重连：服务器连接失败");
            if (mWsCallback != null) {
                // Reported with UNKNOWN_CODE and the throwable's text, or an empty string when it
                // is null.
                mWsCallback.onError(WsClient.this, mUri, UNKNOWN_CODE, t != null ? t.toString() : "");
            }
        }
    };
    //endregion


    public void changeToForeground() {
        MLog.info(TAG, "前后台发生变化");
        // -1 marks the app as in foreground, which turns off the background time check in
        // tryReconnect.
        mBackgroundTime = -1;

        mNetValid = NetworkUtils.isNetworkAvailable(RuntimeContext.sApplicationContext);
        if (!mNetValid) {//网络不可用，关闭长连接
            close(true, "前后台切换：切到前台，当网络未连接时，关闭长连接");
        } else {
            // Reconnects at once only when there is no socket or the status is not
            // CONNECT_SUCCESS.
            if (!checkWs()) {
                tryReconnect("发起重连：前后台切换：切到前台");
            }
        }
    }

    /**
     * The App switch to background, and record the time
     */
    public void changeToBackground() {
        // elapsedRealtime counts from boot and includes deep sleep, so tryReconnect can measure
        // time spent in background from it.
        mBackgroundTime = SystemClock.elapsedRealtime();
    }
}
