// A small working stand-in for the outside Grace networking library, written for this project.
// Cronet (Chromium's network stack) cannot run here: this is a plain stand-in that sends through its
// own default OkHttpClient, and it is never the default network (GraceUtil sets NetworkOkHttp).
package com.yy.grace.network.cronet;

import com.yy.grace.NetworkConverter;

import okhttp3.OkHttpClient;

public final class NetworkCronet {
    private static final NetworkConverter.Network NETWORK = request -> Holder.CLIENT.newCall(request);

    private NetworkCronet() {
    }

    public static NetworkConverter.Network network() {
        return NETWORK;
    }

    private static final class Holder {
        static final OkHttpClient CLIENT = new OkHttpClient();
    }
}
