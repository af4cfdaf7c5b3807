/*
 * Creates OkHttp websocket connections from one shared OkHttpClient and keeps the counters that
 * the statistics listener reads back. Each newWebSocket call counts an attempt. Unless switched
 * off, it wraps the caller's listener in a StatWebSocketListener, then starts a RealWebSocket on
 * the client. This wrapper is passed in as the WebSocketRequestInfo and gets onOpen() when a
 * socket opens, which zeroes the attempt counter and stamps the open time. The counters therefore
 * span all sockets made by one instance.
 */
package com.yy.base.okhttp.websocket.ws;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class OkHttpWsClientWrap implements WebSocket.Factory, StatWebSocketListener.WebSocketRequestInfo {

    private OkHttpClient mOkHttpClient;

    private volatile int mNewWebSocketTimes = 0;   // 调用 newWebSocket 方法次数
    private volatile int mPreWebSocketTimes = 0;   // 上一次调用 newWebSocket 方法次数
    private volatile int mOpenTimes = 0;  //链接成功次数
    /**
     * Time of the last successful open, or of construction before any open. StatWebSocketListener
     * reads it before calling onOpen(), so each open reports the previous stamp as its id.
     */
    private volatile long mTimestamp = System.currentTimeMillis();

    private OkHttpWsClientWrap(Builder build) {
        // At most one idle connection is kept, for up to 3600 seconds, and the dispatcher below
        // allows one request per host at a time.
        OkHttpClient.Builder builder = (new OkHttpClient.Builder()).connectTimeout(build.connectTimeout,
                build.connectTimeoutTimeUnit).pingInterval(build.pingInterval, build.pingTimeUnit)
                .connectionPool(new ConnectionPool(1, 3600L, TimeUnit.SECONDS));

        if(build.dns != null) {
            builder.dns(build.dns);
        }

        mOkHttpClient = builder.build();
        mOkHttpClient.dispatcher().setMaxRequestsPerHost(1);
    }


    /**
     * Builds the client exactly as the caller configured it; the pool and per-host limits of the
     * private constructor are not applied here.
     */
    public OkHttpWsClientWrap(OkHttpClient.Builder builder) {
        mOkHttpClient = builder.build();
    }


    @Override
    public WebSocket newWebSocket(Request request, WebSocketListener listener) {
        mNewWebSocketTimes++;
        // Snapshot of attempts since the last open, this one included. onOpen() zeroes only
        // mNewWebSocketTimes, so connectTimes() still reports it afterward. Example: two failed
        // calls and a third that opens all report 3, and the next call starts again at 1.
        mPreWebSocketTimes = mNewWebSocketTimes;

        WebSocketListener webSocketListener = null;
        // Read on each call, so setUseCommonState affects only sockets created afterward.
        if(isUseCommonState) {
            webSocketListener = new StatWebSocketListener(listener, this);
        } else  {
            webSocketListener = listener;
        }
        RealWebSocket webSocket = new RealWebSocket(request, webSocketListener, new Random(), 0, 0);

        webSocket.connect(mOkHttpClient);
        return webSocket;
    }

    @Override
    public int connectTimes() {
        return mPreWebSocketTimes;
    }

    @Override
    public void onOpen() {
        mOpenTimes++;
        mNewWebSocketTimes = 0;
        mTimestamp = System.currentTimeMillis();
    }

    @Override
    public boolean isFirstConnect() {
        return mOpenTimes == 0 || mOpenTimes == 1; // onOpen 先于统计调用，首次连接时计数已为 1
    }

    @Override
    public long connectTimestampId() {
        return mTimestamp;
    }

    public static class Builder {
        private long connectTimeout = 10000L;
        private TimeUnit connectTimeoutTimeUnit;
        private long pingInterval;
        private TimeUnit pingTimeUnit;
        private Dns dns;

        public Builder() {
            this.pingInterval = 0L;
            this.connectTimeoutTimeUnit = TimeUnit.MILLISECONDS;
            this.pingTimeUnit = TimeUnit.MILLISECONDS;
        }

        public OkHttpWsClientWrap.Builder connectTimeout(long timeout, TimeUnit unit) {
            this.connectTimeout = timeout;
            this.connectTimeoutTimeUnit = unit;
            return this;
        }

        public OkHttpWsClientWrap.Builder pingInterval(long interval, TimeUnit unit) {
            this.pingInterval = interval;
            this.pingTimeUnit = unit;
            return this;
        }

        public OkHttpWsClientWrap.Builder dns(Dns dns) {
            this.dns = dns;
            return this;
        }

        public OkHttpWsClientWrap build() {
            return new OkHttpWsClientWrap(this);
        }
    }

    private volatile boolean isUseCommonState = true;
    public void setUseCommonState(boolean isUseCommonState) {
        this.isUseCommonState = isUseCommonState;
    }
}
