// A small working stand-in for the outside Grace networking library, written for this project.
package com.yy.grace.network.okhttp;

import com.yy.grace.NetworkConverter;

/** Sends through the OkHttpClient that ClientProvider gives. */
public final class NetworkOkHttp {
    private static final NetworkConverter.Network NETWORK = request -> ClientProvider.client().newCall(request);

    private NetworkOkHttp() {
    }

    public static NetworkConverter.Network network() {
        return NETWORK;
    }
}
