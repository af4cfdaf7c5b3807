// A small working stand-in for the outside Grace networking library, written for this project.
package com.yy.grace;

/** Holds the network a request is sent through. */
public final class NetworkConverter {
    private NetworkConverter() {
    }

    public interface Network {
        okhttp3.Call newCall(okhttp3.Request request);
    }
}
