/*
 * Builds and lazily holds one shared Grace client that can send requests over Cronet or OkHttp,
 * with OkHttp as the default. It also offers GET, form POST and file-download helpers on top of
 * that client. setInitCallBack must run before the first getGrace, because the builder reads the
 * callback's request interceptor without a null check. setOkHttpClient registers a provider with
 * ClientProvider. Unless the TLS 1.3 flag is off, that provider builds its own OkHttpClient with
 * timeouts from OkHttpUtils, a dedicated dispatcher, DNS from the init callback and per-call
 * statistics listeners. downloadFile with a non-empty sign wraps the callback, so the file's MD5
 * is checked on a worker thread before the result is posted to the main thread.
 */
package com.yy.base.okhttp;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.okhttp.listener.OkHttpStat;
import com.yy.base.taskexecutor.DefaultThreadFactory;
import com.yy.base.taskexecutor.YYNormalThreadPoolExecutor;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.MD5Utils;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.YYFileUtils;
import com.yy.base.utils.json.JsonParser;
import com.yy.grace.Call;
import com.yy.grace.Callback;
import com.yy.grace.Grace;
import com.yy.grace.NetworkConverter;
import com.yy.grace.Request;
import com.yy.grace.Response;
import com.yy.grace.ResponseBody;
import com.yy.grace.converter.file.FileCallback;
import com.yy.grace.converter.file.FileConverterFactory;
import com.yy.grace.converter.gson.GsonBodyConverterFactory;
import com.yy.grace.network.cronet.NetworkCronet;
import com.yy.grace.network.okhttp.ClientProvider;
import com.yy.grace.network.okhttp.NetworkOkHttp;
import com.yy.grace.networkinterceptor.BizScenc;
import com.yy.grace.networkinterceptor.GraceNetworkInterceptor;
import com.yy.grace.strategy.DefaultRetryStrategy;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

public class GraceUtil {
    private static final String TEXT_PLAIN_CHARSET_UTF_8 = "text/plain;charset=utf-8";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_JSON_CHARSET_UTF_8 = "application/json; charset=utf-8";
    private static final String APPLICATION_PROTO = "application/proto";
    /**
     * Supplies the DNS, the request interceptor and the connection-test type;
     * OkHttpUtils.setInitCallBack forwards its own callback here.
     */
    private static volatile OkHttpUtils.IOkHttpClientInitCallBack sInitCallBack;

    public static void setInitCallBack(OkHttpUtils.IOkHttpClientInitCallBack initCallBack) {
        sInitCallBack = initCallBack;
    }

    public static NetworkConverter.Network cronetNetwork() {
        return NetworkCronet.network();
    }

    public static NetworkConverter.Network okhttpNetwork() {
        return NetworkOkHttp.network();
    }

    /**
     * Set your okHttpClient
     */
    public static void setOkHttpClient(@NotNull OnClientProvider onClientProvider) {
        // The lambda below reads this field each time it runs, not at registration, so a later
        // call to setOkHttpClient changes the client that the off-flag branch returns.
        sOnClientProvider = onClientProvider;
        ClientProvider.setOnClientProvider(() -> {
            // With grace_enable_tls_1_3 off, the caller's client is returned as is. Otherwise the
            // caller's provider is bypassed and a separate client is built.
            boolean enableTls13 = SettingFlags.getBoolean("grace_enable_tls_1_3", true);
            if (!enableTls13) {
                return sOnClientProvider.okhttpClient();
            }
            // The timeout is computed live for the current network. For example, Wi-Fi with no
            // remote config gives 7000 ms. Calling getDefault here may also create the OkHttpUtils
            // singleton.
            long timeoutValue = OkHttpUtils.getDefault().getTimeoutValue();
            // Only MODERN_TLS and CLEARTEXT are allowed, so plain http still works.
            // COMPATIBLE_TLS, which OkHttpUtils keeps, is left out.
            OkHttpClient.Builder newBuilder = new OkHttpClient().newBuilder().connectionSpecs(Arrays.asList(
                    ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))// add CLEARTEXT here
                    .connectTimeout(timeoutValue, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutValue, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutValue, TimeUnit.MILLISECONDS);
            if (RuntimeContext.sIsDebuggable) {
                newBuilder.addInterceptor(new SSLHandshakeInterceptor());
            }
            // Calls run on their own named thread pool. Uncaught throwables on those threads are
            // rethrown in debuggable builds and only logged otherwise.
            Dispatcher dispatcher = new Dispatcher(new YYNormalThreadPoolExecutor(10,
                    YYTaskExecutor.MAX_THREADPOOL_SIZE, RuntimeContext.sIsDebuggable ?
                    YYNormalThreadPoolExecutor.UncaughtThrowableStrategy.THROW :
                    YYNormalThreadPoolExecutor.UncaughtThrowableStrategy.LOG,
                    new DefaultThreadFactory("GraceNet_Dispatcher", 5)));
            newBuilder.dispatcher(dispatcher);
            if (SettingFlags.getBoolean("httpconnectionretry", true)) {
                newBuilder.retryOnConnectionFailure(true);
            }
            TrustManagerUtils.trustManager(newBuilder);
            // DNS is overridden only when a callback is set and returns a non-null Dns.
            if (sInitCallBack != null) {
                Dns dns = sInitCallBack.getDns();
                if (dns != null) {
                    newBuilder.dns(dns);
                }
            }
            // Each call gets its own OkHttpStat listener. The close-connection setting is read
            // when the call is created, not when the client is built.
            newBuilder.eventListenerFactory(call -> new OkHttpStat(call, OkHttpUtils.enableCloseConnection()));
            // Only the H2_PING_TEST type turns on HTTP/2 pings, sent every 15000 ms.
            if (enableH2PingInterval()) {
                newBuilder.pingInterval(OkHttpUtils.DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS);
            }
            return newBuilder.build();
        });
    }

    private static boolean enableH2PingInterval() {
        return sInitCallBack != null
                && sInitCallBack.closeConnectionTestType() == OkHttpUtils.IOkHttpClientInitCallBack.H2_PING_TEST;
    }

    /**
     * Retrying needs both the grace_enable_retry flag (default true) and the base strategy's own
     * decision. A NullPointerException is logged before that decision is made.
     */
    private static class RetryStrategy extends DefaultRetryStrategy {
        @Override
        public boolean enableRetry(int id, Throwable t, Request.Group group) {
            if (t instanceof NullPointerException) {
                MLog.error("vanda", "enableRetry", t);
            }
            return SettingFlags.getBoolean("grace_enable_retry", true) && super.enableRetry(id, t, group);
        }

        /**
         * The remote setting grace_error_retry_times supplies the retry count; it defaults to 1
         * when unset.
         */
        public int retryTimes() {
            return SettingFlags.getIntValue("grace_error_retry_times", 1);
        }
    }

    private static OnClientProvider sOnClientProvider;

    public interface OnClientProvider {
        OkHttpClient okhttpClient();
    }

    private static volatile Grace sGrace;

    /**
     * Double-checked locking: the volatile field lets other threads see only a fully built Grace.
     * FileConverterFactory is added before the Gson converter, and callbacks are dispatched
     * through YYTaskExecutor.
     */
    public static Grace getGrace() {
        if (sGrace == null) {
            synchronized (GraceUtil.class) {
                if (sGrace == null) {
                    sGrace = new Grace.Builder()
                            .addConverterFactory(new FileConverterFactory())
                            .addConverterFactory(new GsonBodyConverterFactory(JsonParser.getGson()))
                            .addNetworkFactory(NetworkCronet.network())
                            .addNetworkFactory(NetworkOkHttp.network())
                            .setDefaultNetwork(NetworkOkHttp.network())
                            .addRequestInterceptor(sInitCallBack.getRequestInterceptor())
                            .setNetworkInterceptor(new GraceNetworkInterceptor())
                            .executor(YYTaskExecutor::execute)
                            .addRetryStrategy(new RetryStrategy())
                            .build();
                }
            }
        }
        return sGrace;
    }

    /**
     * Hashing reads the whole file, so it runs off the calling thread. Both outcomes are posted
     * back to the main thread. The hashes are compared case-insensitively. On a mismatch, the file
     * is deleted and the failure message carries both hashes.
     */
    private static void handleFileMd5Verify(Call<File> call,
                                           Response<File> response,
                                            Callback<File> callback,
                                            String originMd5) {
        YYTaskExecutor.execute(() -> {
            File file = response.body();
            String fileMd5 = MD5Utils.fileMd5(file);
            if (StringUtils.equalsIgnoreCase(originMd5, fileMd5)) {
                YYTaskExecutor.postToMainThread(() -> callback.onResponse(call, response));
            }
            else {
                YYFileUtils.delete(file);
                YYTaskExecutor.postToMainThread(() -> callback.onFailure(call, new Exception("File " +
                        "Md5 " +
                        "error! origin md5 " +
                        originMd5 + " file md5 " + fileMd5)));
            }
        });
    }

    public static void downloadFile(String url,
                                    String filePath,
                                    @NonNull String sign,
                                    Callback<File> callback) {
        // sign is the expected MD5 of the file. An empty sign falls back to the unverified
        // overload.
        if (TextUtils.isEmpty(sign)) {
            downloadFile(url, filePath, callback);
            return;
        }
        Callback<File> verifyingCallback;
        // A FileCallback is re-wrapped as a FileCallback so that progress and cancellation still
        // reach the caller; only onResponse is diverted to verification.
        if (callback instanceof FileCallback) {
            FileCallback<File> fileCallback = (FileCallback<File>) callback;
            verifyingCallback = new FileCallback<File>() {
                @Override
                public void onProgress(long current, long total) {
                    fileCallback.onProgress(current, total);
                }

                @Override
                public boolean isCancel() {
                    return fileCallback.isCancel();
                }

                @Override
                public void onResponse(Call<File> call, Response<File> response) {
                    handleFileMd5Verify(call, response, callback, sign);
                }

                @Override
                public void onFailure(Call<File> call, Throwable t) {
                    fileCallback.onFailure(call, t);
                }
            };
        }
        else {
            verifyingCallback = new Callback<File>() {
                @Override
                public void onResponse(Call<File> call, Response<File> response) {
                    handleFileMd5Verify(call, response, callback, sign);
                }

                @Override
                public void onFailure(Call<File> call, Throwable t) {
                    // A null callback is tolerated on failure here.
                    if (callback != null) {
                        callback.onFailure(call, t);
                    }
                }
            };
        }
        // The empty braces create an anonymous subclass, whose generic superclass keeps the File
        // type argument readable at runtime.
        getGrace().newCall(new Request.Builder<File>() {}
                .get()
                .url(url)
                .filePath(filePath)
                .group(BizScenc.GENERAL_DOWNLOAD)
                .build()
        ).enqueue(verifyingCallback);
    }

    public static void downloadFile(String url,
                                    String filePath,
                                    Callback<File> callback) {
        getGrace()
                .newCall(new Request.Builder<File>() {}
                        .get()
                        .url(url)
                        .filePath(filePath)
                        .group(BizScenc.GENERAL_DOWNLOAD)
                        .build()
                ).enqueue(callback);
    }

    /**
     * A null args map becomes an empty map, and the entries are sent as a POST form body under the
     * HTTP_SERVICE group.
     */
    public static void post(String url, Map<String, String> args, Map<String, String> header,
                            Callback<String> callback) {
        args = args != null ? args : new HashMap<>();
        getGrace().newCall(new Request.Builder<String>() {}
                .url(url)
                .method("POST", args)//FormBody.Builder().paramsMap
                .addHeader(header)
                .group(BizScenc.HTTP_SERVICE)
                .build()
        ).enqueue(callback);
    }

    /**
     * args become query parameters. Unlike post, no group is set on this request.
     */
    public static void get(String url, Map<String, String> args, Map<String, String> header,
                            Callback<String> callback) {
        args = args != null ? args : new HashMap<>();
        getGrace().newCall(new Request.Builder<String>() {}
                .url(url)
                .get()
                .addQueryParam(args)
                .addHeader(header)
                .build()
        ).enqueue(callback);
    }

    /**
     * Blocks the calling thread until the response arrives. No filePath is set, so the body comes
     * back as a ResponseBody for the caller to read and close.
     */
    public static Response<ResponseBody> downloadFileSync(String url) throws IOException {
        Call<ResponseBody> call = getGrace().newCall(new Request.Builder<ResponseBody>() {
        }
                .get()
                .url(url)
                .group(BizScenc.GENERAL_DOWNLOAD)
                .build());
        return call.execute();
    }

}
