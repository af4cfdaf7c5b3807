/*
 * Supplies the headers sent with each websocket handshake, and the current token.
 */
package com.yy.base.okhttp.websocket;

import okhttp3.Headers;

public interface HeadersCreator {
  Headers headers();

  String getCurToken();
}
