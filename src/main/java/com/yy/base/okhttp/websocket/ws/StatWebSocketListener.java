/*
 * Decorates a WebSocketListener: each callback is forwarded to the wrapped listener, and open,
 * closing and failure are also reported through WsStat with counters taken from a
 * WebSocketRequestInfo. Elapsed times run from the construction of this listener, which
 * OkHttpWsClientWrap does just before connecting. A static error text is shared by every instance:
 * a failure sets it and any other callback clears it.
 */
package com.yy.base.okhttp.websocket.ws;

import androidx.annotation.Nullable;

import com.yy.base.utils.network.NetworkUtils;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

class StatWebSocketListener extends WebSocketListener {
    private WebSocketListener mWebSocketListener;
    private WebSocketRequestInfo mWebSocketRequestInfo;     // wesocket状态信息

    private boolean mOpen = false;
    private long mStartConnectionTime;

    static String sErrorMsg = "";

    /**
     * Supplies attempt counts and open timestamps; onOpen() is called once per successful open,
     * after connectTimestampId() and connectTimes() are read and before isFirstConnect() is.
     */
    public interface WebSocketRequestInfo {
        int connectTimes();
        void onOpen();
        boolean isFirstConnect();
        long connectTimestampId();
    }

    public StatWebSocketListener(WebSocketListener webSocketListener, WebSocketRequestInfo webSocketRequestInfo) {
        if (null == webSocketListener) {
            throw  new RuntimeException("WebSocketListener is null");
        }
        if (null == webSocketRequestInfo) {
            throw  new RuntimeException("webSocketRequestInfo is null");
        }
        mWebSocketListener = webSocketListener;
        mWebSocketRequestInfo = webSocketRequestInfo;

        mStartConnectionTime = System.currentTimeMillis();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // Read before onOpen() records this open, since with OkHttpWsClientWrap that call replaces
        // the timestamp.
        long timestampId = mWebSocketRequestInfo.connectTimestampId();
        int connectTimes =  mWebSocketRequestInfo.connectTimes();

        mWebSocketRequestInfo.onOpen();
        mOpen = true;
        sErrorMsg = "";
        long time = System.currentTimeMillis() - mStartConnectionTime;
        mWebSocketListener.onOpen(webSocket, response);
        // Each statistics call casts the socket to RealWebSocket to read its pong count, so
        // sockets handed to this listener must be of that type. The user listener runs before the
        // report.
        WsStat.statWsOpenSucess(connectTimes, time, ((RealWebSocket)webSocket).receivedPongCount(), mWebSocketRequestInfo.isFirstConnect(), timestampId);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        sErrorMsg = "";
        mWebSocketListener.onMessage(webSocket, text);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        sErrorMsg = "";
        mWebSocketListener.onMessage(webSocket, bytes);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        sErrorMsg = "";
        long time = useTime();
        mWebSocketListener.onClosing(webSocket, code, reason);
        // Closing is reported as a failure too, with mOpen telling whether the socket ever opened;
        // a null reason is sent as the text "null".
        WsStat.statWsFail(mOpen, mWebSocketRequestInfo.isFirstConnect(), mWebSocketRequestInfo.connectTimes(), time, ((RealWebSocket)webSocket).receivedPongCount(), "" + reason, code, mWebSocketRequestInfo.connectTimestampId());
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        sErrorMsg = "";
        mWebSocketListener.onClosed(webSocket, code, reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
        // A null throwable gives an empty message and is still passed on to getErrorCodeByExc.
        String errorMsg = t != null ? t.toString() : "";
        sErrorMsg = errorMsg;
        long time = useTime();
        mWebSocketListener.onFailure(webSocket, t, response);
        WsStat.statWsFail(mOpen, mWebSocketRequestInfo.isFirstConnect(), mWebSocketRequestInfo.connectTimes(), time, ((RealWebSocket)webSocket).receivedPongCount(), errorMsg, NetworkUtils.getErrorCodeByExc(t), mWebSocketRequestInfo.connectTimestampId());
    }

    private long useTime() {
        return System.currentTimeMillis() - mStartConnectionTime;
    }
}
