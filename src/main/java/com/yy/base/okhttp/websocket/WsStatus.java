package com.yy.base.okhttp.websocket;

/**
 * Connection state of a WsClient.
 */
public enum WsStatus {
    CONNECT_NONE,
    CONNECTING,
    CONNECT_SUCCESS,
    CONNECT_FAIL
}
