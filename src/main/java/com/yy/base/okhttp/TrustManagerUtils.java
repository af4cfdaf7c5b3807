package com.yy.base.okhttp;

import com.yy.base.logger.MLog;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Gives a client builder an SSL socket factory backed by the platform's default trust manager,
 * so certificates are verified against the system's trusted CAs.
 */
public class TrustManagerUtils {
    private static final String TAG = "TrustManagerUtils";

    /**
     * When the platform offers no X509 trust manager, the builder keeps OkHttp's own defaults.
     */
    public static void trustManager(OkHttpClient.Builder builder) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted CAs.
            factory.init((KeyStore) null);
            // The first X509 trust manager found is used, and any later ones are ignored.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // Null key managers mean no client certificate is offered, and a null random
                    // source takes the provider's default SecureRandom.
                    sslContext.init(null, new TrustManager[]{x509TrustManager}, null);
                    // OkHttp takes the trust manager together with the factory so it can build
                    // certificate chains for verification.
                    builder.sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager);
                    return;
                }
            }
            MLog.error(TAG, "no X509TrustManager, keep the default");
        } catch (GeneralSecurityException e) {
            // Errors are only logged, and the builder is left as it was.
            MLog.error(TAG, e);
        }
    }
}
