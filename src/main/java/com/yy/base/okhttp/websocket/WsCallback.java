package com.yy.base.okhttp.websocket;

/**
 * Events of a WsClient, each with the client and the URL it connects to.
 */
public interface WsCallback {
    void onConnecting(WsClient client, String uri, int code);

    void onConnectSucceed(WsClient client, String uri);

    /**
     * The reconnect limit was reached.
     */
    void onConnectFailed(WsClient client, String uri, int code);

    /**
     * Text frames arrive here, and binary frames arrive in the byte[] overload.
     */
    void onResponse(WsClient client, String uri, String text);

    void onResponse(WsClient client, String uri, byte[] bytes);

    /**
     * The server closed the socket with the given close code.
     */
    void onDisconnect(WsClient client, String uri, int code);

    void onError(WsClient client, String uri, int code, String msg);

    /**
     * True lets the client keep reconnecting after three minutes in background.
     */
    boolean isEnableBackgroundReconnect(WsClient client, String uri);
}
