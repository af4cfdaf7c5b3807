package com.yy.base.okhttp;

import com.yy.base.logger.MLog;

import java.io.IOException;

import okhttp3.Handshake;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Logs the TLS version and cipher suite each response came over (nothing for plain http).
 */
public class SSLHandshakeInterceptor implements Interceptor {
    private static final String TAG = "SSLHandshakeInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Logs only after proceeding, because the handshake exists only once a connection has
        // answered. The response is returned unchanged.
        Response response = chain.proceed(chain.request());
        Handshake handshake = response.handshake();
        if (handshake != null) {
            MLog.info(TAG, "url: %s, tlsVersion: %s, cipherSuite: %s", response.request().url(),
                    handshake.tlsVersion(), handshake.cipherSuite());
        }
        return response;
    }
}
