// A small working stand-in for the outside Grace networking library, written for this project.
package com.yy.grace.network.okhttp;

import okhttp3.OkHttpClient;

/** Where NetworkOkHttp gets its client: asked once, and the client is kept. */
public final class ClientProvider {
    public interface OnClientProvider {
        OkHttpClient okHttpClient();
    }

    private static OnClientProvider sProvider;
    private static OkHttpClient sClient;

    private ClientProvider() {
    }

    /** The next request takes its client from this provider. */
    public static synchronized void setOnClientProvider(OnClientProvider provider) {
        sProvider = provider;
        sClient = null;
    }

    /** The provider's client, or a plain one when no provider is set. */
    static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = sProvider != null ? sProvider.okHttpClient() : new OkHttpClient();
        }
        return sClient;
    }
}
