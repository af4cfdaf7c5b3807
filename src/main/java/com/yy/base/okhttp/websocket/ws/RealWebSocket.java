package com.yy.base.okhttp.websocket.ws;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * A websocket run by OkHttp's own RealWebSocket, created in connect. Listener callbacks carry this
 * object, so callers can compare and cast the socket they get.
 */
public class RealWebSocket implements WebSocket {
    private final Request mRequest;
    private final WebSocketListener mListener;
    /**
     * Source of the masking keys OkHttp puts on each client frame.
     */
    private final Random mRandom;
    private final long mPingIntervalMillis;
    private final long mMaxQueueBytes;
    private okhttp3.internal.ws.RealWebSocket mWebSocket;

    /**
     * @param pingIntervalMillis 0 takes the client's own ping interval
     * @param maxQueueBytes      0 keeps OkHttp's limit of queued bytes
     */
    public RealWebSocket(Request request, WebSocketListener listener, Random random, long pingIntervalMillis,
                         long maxQueueBytes) {
        mRequest = request;
        mListener = listener;
        mRandom = random;
        mPingIntervalMillis = pingIntervalMillis;
        mMaxQueueBytes = maxQueueBytes;
    }

    public void connect(OkHttpClient client) {
        // 0 takes the client's interval, so a client with pings off (0) then sends none.
        long ping = mPingIntervalMillis != 0 ? mPingIntervalMillis : client.pingIntervalMillis();
        // Every callback forwards this object, never OkHttp's internal socket.
        mWebSocket = new okhttp3.internal.ws.RealWebSocket(mRequest, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                mListener.onOpen(RealWebSocket.this, response);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                mListener.onMessage(RealWebSocket.this, text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                mListener.onMessage(RealWebSocket.this, bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                mListener.onClosing(RealWebSocket.this, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                mListener.onClosed(RealWebSocket.this, code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                mListener.onFailure(RealWebSocket.this, t, response);
            }
        }, mRandom, ping);
        // Every other method goes through mWebSocket, so none may be called before connect.
        mWebSocket.connect(client);
    }

    @Override
    public Request request() {
        return mRequest;
    }

    @Override
    public long queueSize() {
        return mWebSocket.queueSize();
    }

    @Override
    public boolean send(String text) {
        // Counted in UTF-8 bytes, as OkHttp queues text, so a two-byte character counts 2.
        return !overLimit(ByteString.encodeUtf8(text).size()) && mWebSocket.send(text);
    }

    @Override
    public boolean send(ByteString bytes) {
        return !overLimit(bytes.size()) && mWebSocket.send(bytes);
    }

    /**
     * Like OkHttp on its own limit: a message that would overflow the queue closes the socket
     * (1001, going away) and is not sent.
     */
    private boolean overLimit(long bytes) {
        // A limit of 0 skips this check. Otherwise, e.g., a queue of 900 plus a message of 200
        // exceeds a limit of 1000 and closes the socket.
        if (mMaxQueueBytes > 0 && mWebSocket.queueSize() + bytes > mMaxQueueBytes) {
            // close returns false when already closing, and the message is refused either way.
            mWebSocket.close(1001, null);
            return true;
        }
        return false;
    }

    @Override
    public boolean close(int code, String reason) {
        return mWebSocket.close(code, reason);
    }

    @Override
    public void cancel() {
        mWebSocket.cancel();
    }

    /**
     * Messages (and a close) waiting to be written, -1 when it cannot be read.
     */
    public int queueLength() {
        try {
            // Any mismatch in the field's name or type lands in the catch and gives -1.
            return ((ArrayDeque<?>) read("messageAndCloseQueue")).size();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Pongs received so far, -1 when it cannot be read.
     */
    public int receivedPongCount() {
        try {
            return (Integer) read("receivedPongCount");
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads a private field of OkHttp's socket by reflection, under the lock OkHttp guards it with.
     */
    private Object read(String name) throws Exception {
        // Held in a local so the field and the lock are read from the same object.
        okhttp3.internal.ws.RealWebSocket ws = mWebSocket;
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field field = ws.getClass().getDeclaredField(name);
        field.setAccessible(true);
        synchronized (ws) {
            return field.get(ws);
        }
    }
}
