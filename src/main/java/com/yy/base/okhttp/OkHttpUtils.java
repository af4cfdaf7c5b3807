/*
 * Holds a process-wide OkHttpClient whose timeouts are tuned per network type, with connection
 * pooling and pool clearing chosen by remote sampling, and hands out request builders bound to
 * that client. getDefault creates the singleton once, using the init callback for DNS and a common
 * interceptor when one was set earlier. It then registers network listeners that rebuild the
 * client with new timeouts and evict idle connections when connectivity returns. The client field
 * is replaced, never changed in place, so each builder uses whichever client is current when it is
 * created. setInitCallBack also feeds GraceUtil, so it belongs before getDefault and before any
 * Grace use.
 */
package com.yy.base.okhttp;

import android.net.NetworkInfo;

import com.yy.base.env.RuntimeContext;
import com.yy.base.env.TargetBuildConstant;
import com.yy.base.logger.MLog;
import com.yy.base.okhttp.builder.GetBuilder;
import com.yy.base.okhttp.builder.HeadBuilder;
import com.yy.base.okhttp.builder.OtherRequestBuilder;
import com.yy.base.okhttp.builder.PostByteBuilder;
import com.yy.base.okhttp.builder.PostFileBuilder;
import com.yy.base.okhttp.builder.PostFormBuilder;
import com.yy.base.okhttp.builder.PostStringBuilder;
import com.yy.base.okhttp.listener.OkHttpStat;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.network.NetworkChangeListener;
import com.yy.base.utils.network.NetworkUtils;
import com.yy.grace.RequestInterceptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class OkHttpUtils {
    private static final String TAG = "OkHttpUtils";
    /**
     * closeConnectionTestType returns one of the three constants.
     * SOCKETIMEOUT_CLEAR_CONNECTION_TEST and H2_PING_TEST both turn on enableCloseConnection, and
     * H2_PING_TEST also adds HTTP/2 pings.
     */
    public static interface IOkHttpClientInitCallBack {
        public static final int DEFAULT_TEST = 0;
        public static final int SOCKETIMEOUT_CLEAR_CONNECTION_TEST = 1;
        public static final int H2_PING_TEST = 2;
        Dns getDns();
        Interceptor getCommonInterceptor();
        int closeConnectionTestType();//增加关闭连接率测试
        RequestInterceptor getRequestInterceptor();
    }

    /**
     * 字符串常量
     */
    public static class METHOD {
        public static final String HEAD = "HEAD";
        public static final String DELETE = "DELETE";
        public static final String PUT = "PUT";
        public static final String PATCH = "PATCH";
    }

    /**
     * Used both as the fallback timeout and as the HTTP/2 ping interval.
     */
    public static final long DEFAULT_MILLISECONDS = 15000L;

    private volatile static OkHttpUtils mDefaultInstance;
    /**
     * Reassigned by the timeout rebuild on network-change threads and by addInterceptor; volatile
     * lets readers see the latest build.
     */
    private volatile OkHttpClient mOkHttpClient;
    private long mTimeoutValue = DEFAULT_MILLISECONDS;
    /**
     * Both flags are decided once, by random sampling, when the client is created.
     */
    private boolean mUseConnectionPool = true;
    private boolean mClearConnectionPoolByError = true;
    private volatile static IOkHttpClientInitCallBack sInitCallBack;

    public static void setInitCallBack(IOkHttpClientInitCallBack initCallBack) {
        sInitCallBack = initCallBack;
        GraceUtil.setInitCallBack(sInitCallBack);
    }

    /**
     * 初始化okhttpUtils
     */
    public OkHttpUtils(Dns dns) {
        mOkHttpClient = createDefaultClient(dns);
    }
    /**
     * 单例
     * @return
     */
    public static OkHttpUtils getDefault() {
        // The instance is published only after its interceptor, timeout and listeners are set up,
        // so other threads never see a half-initialized singleton.
        if (mDefaultInstance == null) {
            synchronized (OkHttpUtils.class) {
                if (mDefaultInstance == null) {
                    OkHttpUtils instance;
                    if(sInitCallBack != null) {
                        instance = new OkHttpUtils(sInitCallBack.getDns());
                        instance.addInterceptor(sInitCallBack.getCommonInterceptor());
                    } else {
                        instance = new OkHttpUtils(null);
                    }
                    instance.initTimeoutValue();
                    instance.initNetworkChangeMonitor();
                    mDefaultInstance = instance;
                }
            }
        }
        return mDefaultInstance;
    }

    private void initTimeoutValue() {
        // Runs only when SettingFlags is ready and httptimeoutswitch is on (default true). The
        // same command runs now and again on every network change.
        if(SettingFlags.hasInited() && SettingFlags.getBoolean("httptimeoutswitch", true)) {
            final Runnable command = new Runnable() {
                @Override
                public void run() {
                    long timeoutValue = getTimeoutValue();
                    synchronized (OkHttpUtils.this) {
                        // Rebuilding only on a change avoids a new client for each event. For
                        // example, moving from Wi-Fi to 4G changes 7000 to 9000 ms and rebuilds.
                        // It holds the same monitor as addInterceptor, so the two replacements
                        // cannot overwrite each other.
                        if (timeoutValue != mTimeoutValue) { //此处需判断超时值是否有变化，以确保网络类型变化的时候重新修改OKhttpClient
                            mTimeoutValue = timeoutValue;
                            if(mOkHttpClient != null) {
                                mOkHttpClient = mOkHttpClient.newBuilder()
                                        .connectTimeout(mTimeoutValue, TimeUnit.MILLISECONDS)
                                        .writeTimeout(mTimeoutValue, TimeUnit.MILLISECONDS)
                                        .readTimeout(mTimeoutValue, TimeUnit.MILLISECONDS).build();
                            }
                            MLog.info(TAG, "TimeoutValue:%d", mTimeoutValue);
                        }
                    }
                }
            };
            command.run();
            NetworkUtils.addNetworkChangeListener(new NetworkChangeListener() {
                @Override
                public void onChange(int type, NetworkInfo networkInfo) {
                    command.run();
                }
            });
        }

    }

    private void initNetworkChangeMonitor() {
        NetworkUtils.addNetworkChangeListener(new NetworkChangeListener() {
            @Override
            public void onChange(final int type, NetworkInfo networkInfo) {
                // Idle connections are evicted on a worker thread, and only when the new network
                // is connected or connecting. A close-connection test type, or no callback at all,
                // is also required.
                if ((sInitCallBack == null || enableCloseConnection())
                        && networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    // 网络变化后清理空闲连接
                    YYTaskExecutor.execute(() -> {
                            MLog.debug(TAG, "network change type: " + type + ", evictAll idle connection");
                            evictConnectionPoolAll();
                    });
                }
            }
        });
    }

    /**
     * 获取超时时间
     * @return
     */
    public long getTimeoutValue() {
        // With no network, the current value is kept. Otherwise a valid remote value for the
        // network type wins, then the fixed defaults: Wi-Fi 7000, 4G 9000, 3G 12000 ms. Any other
        // type, such as 2G with no config, gets 15000.
        if(NetworkUtils.isNetworkAvailable(RuntimeContext.sApplicationContext)) {
            int type = NetworkUtils.getNetworkType(RuntimeContext.sApplicationContext);
            long value = getConfigValue(type);
            if(value > 0) {
                return value;
            } else {
                if(type == NetworkUtils.NETWORK_TYPE_WIFI) {
                    return 7*1000;
                }
                else if (type == NetworkUtils.NETWORK_TYPE_4G) {
                    return 9*1000;
                }
                else if(type == NetworkUtils.NETWORK_TYPE_3G) {
                    return 12*1000;
                }
            }
        } else {
            return mTimeoutValue;
        }
        return DEFAULT_MILLISECONDS;
    }

    private long getConfigValue(int type) {
        // The remote format is "wifi_4g_other" in milliseconds. For example, "8000_10000_20000"
        // yields 10000 on 4G and 20000 on 3G, because every type other than Wi-Fi and 4G reads the
        // third part.
        String configValue = SettingFlags.getStringValue("httptimeoutvalue");
        String[] parts = null;
        if(StringUtils.isNotEmpty(configValue)) {
            try {
               parts = configValue.split("_");
            } catch (Throwable t) {
                MLog.error(TAG, t);
            }
        }
        if(parts != null && parts.length >= 3) {
           int minValue = 5000;
           int maxValue = 60000;
           int timeout = -1;
           if(type == NetworkUtils.NETWORK_TYPE_WIFI) {
               timeout = StringUtils.parseInt(parts[0]);
           }
           else if (type == NetworkUtils.NETWORK_TYPE_4G) {
               timeout = StringUtils.parseInt(parts[1]);
           }
           else {
               timeout= StringUtils.parseInt(parts[2]);
           }
            // The bounds are exclusive: 5000 or 60000 is rejected, and -1 tells the caller to use
            // its defaults.
            if(timeout > minValue && timeout < maxValue) {
               return  timeout;
            }
        }
        return -1;
    }

    private boolean useConnectionPool() {
        // Debuggable builds always sample at 50%. A percent of 100 or more, or a negative one,
        // always pools, and 0 never does. nextInt(100) yields 0..99, and the test is inclusive, so
        // percent 50 pools on 51 of 100 draws.
        int percent = 50;
        if(!RuntimeContext.sIsDebuggable) {
            percent = SettingFlags.getIntValue("useconnectpollpercent", 100);
        }
        if(percent >= 100 || percent < 0) {
            return true;
        }
        if(percent == 0) {
            return false;
        }
        int value = new Random().nextInt(100);
        if(value < 0 || value > 100) {
            return false;
        }
        return value <= percent;
    }

    public boolean isUseConnectionPool() {
        return mUseConnectionPool;
    }

    private boolean shouldClearConnectionPoolByErrorInner() {
        // Unlike pooling, an out-of-range percent here disables clearing. A percent of 100 always
        // clears, because every draw from 0..99 is at most 100.
        int percent = 50;

        if(!RuntimeContext.sIsDebuggable) {
            percent = SettingFlags.getIntValue("clearconnectpollwhenerror", 100);
        }
        if(percent > 100 || percent < 0) {
            return false;
        }
        if(percent == 0) {
            return false;
        }
        int value = new Random().nextInt(100);
        if(value < 0 || value > 100) {
            return false;
        }
        return value <= percent;
    }

    public boolean shouldClearConnectionPoolByError() {
        return mClearConnectionPoolByError;
    }


    /**
     * 默认参数
     */
    private synchronized OkHttpClient createDefaultClient(Dns dns) {
        mUseConnectionPool = useConnectionPool();
        mClearConnectionPoolByError = shouldClearConnectionPoolByErrorInner();
        int http2Type = TargetBuildConstant.enableHttp2;
        MLog.info(TAG, "UseConnectionPool %s ClearConnectionPoolByError %s, http2Type:%d",
                String.valueOf(mUseConnectionPool), String.valueOf(mClearConnectionPoolByError), http2Type);
        // 创建OkHttpClient
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                // 设置超时,默认15s
                .connectTimeout(mTimeoutValue, TimeUnit.MILLISECONDS)
                .writeTimeout(mTimeoutValue, TimeUnit.MILLISECONDS)
                .readTimeout(mTimeoutValue, TimeUnit.MILLISECONDS)
                .connectionPool(new ConnectionPool(mUseConnectionPool ? 5 : 0, 5, TimeUnit.MINUTES));
        if (SettingFlags.getBoolean("httpconnectionretry", true)) {
            builder.retryOnConnectionFailure(true);
        }
        if(http2Type == 2) {
            builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        }
        TrustManagerUtils.trustManager(builder);
        //补漏不配置ConnectionSpec的http请求
        builder.connectionSpecs(Arrays.asList(
                ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS,
                ConnectionSpec.CLEARTEXT));

        if (dns != null) {
            builder.dns(dns);
        }
        MLog.info(TAG,"sInitCallBack " + sInitCallBack);
        // As in GraceUtil, enableCloseConnection is evaluated for each new call.
        builder.eventListenerFactory(call -> new OkHttpStat(call, enableCloseConnection()));
        if (enableH2PingInterval()) {
            builder.pingInterval(DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS);
        }
        return builder.build();
    }

    public static boolean enableCloseConnection() {
        // Reports true for SOCKETIMEOUT_CLEAR_CONNECTION_TEST or H2_PING_TEST; with no callback it
        // is false.
        return sInitCallBack != null &&
                (sInitCallBack.closeConnectionTestType() == IOkHttpClientInitCallBack.SOCKETIMEOUT_CLEAR_CONNECTION_TEST ||
                        sInitCallBack.closeConnectionTestType() == IOkHttpClientInitCallBack.H2_PING_TEST);
    }

    private boolean enableH2PingInterval() {
        return sInitCallBack != null && sInitCallBack.closeConnectionTestType() == IOkHttpClientInitCallBack.H2_PING_TEST;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * All application interceptors are cleared on a copy, not only the common one; network
     * interceptors stay. A newBuilder copy shares the connection pool and dispatcher with the
     * current client.
     */
    public OkHttpClient getExculdeCommonInterceptorOkHttpClient() {
        OkHttpClient.Builder builder = getOkHttpClient().newBuilder();
        builder.interceptors().clear();
        if (RuntimeContext.sIsDebuggable) {
            MLog.error(TAG, "origin interceptor " + getOkHttpClient().interceptors());
            MLog.error(TAG, "newBuilder interceptor " + builder.interceptors() + " size " + builder.interceptors().size());
        }
        return builder.build();
    }

    /**
     * Only idle connections are closed; connections in use stay open. A failure is printed and
     * does not propagate.
     */
    public void evictConnectionPoolAll() {
        if (mOkHttpClient == null) return;
        ConnectionPool connectionPool = mOkHttpClient.connectionPool();
        if (connectionPool != null)
            try {
                connectionPool.evictAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * These static variants bind a builder to a client the caller supplies, not to the shared one.
     */
    public static GetBuilder get(OkHttpClient client) {
        return new GetBuilder(client);
    }

    public static PostFormBuilder post(OkHttpClient client) {
        return new PostFormBuilder(client);
    }

    /**
     * Each instance builder captures the client current at this moment, so a later timeout rebuild
     * does not affect a builder already created.
     */
    public GetBuilder get() {
        return new GetBuilder(getOkHttpClient());
    }

    public PostStringBuilder postString() {
        return new PostStringBuilder(getOkHttpClient());
    }

    public PostByteBuilder postByte() {
        return new PostByteBuilder(getOkHttpClient());
    }

    public PostFileBuilder postFile() {
        return new PostFileBuilder(getOkHttpClient());
    }

    public PostFormBuilder post() {
        return new PostFormBuilder(getOkHttpClient());
    }

    public OtherRequestBuilder put() {
        return new OtherRequestBuilder(getOkHttpClient(), METHOD.PUT);
    }

    public HeadBuilder head() {
        return new HeadBuilder(getOkHttpClient());
    }

    public OtherRequestBuilder delete() {
        return new OtherRequestBuilder(getOkHttpClient(), METHOD.DELETE);
    }

    public OtherRequestBuilder patch() {
        return new OtherRequestBuilder(getOkHttpClient(), METHOD.PATCH);
    }

    /**
     * 对已发出的请求tag进行取消
     * @param tag
     */
    public void cancelTag(Object tag) {
        // tag must be non-null, and matching uses equals on each request's tag. Queued calls are
        // checked before running ones. Rebuilt clients share one dispatcher, so calls started on
        // earlier builds are found too.
        for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : mOkHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * 添加拦截器
     *
     * @param interceptor
     */
    public synchronized void addInterceptor(Interceptor interceptor) {
        // A null interceptor is ignored. Each non-null call appends, so adding the same
        // interceptor twice runs it twice.
        if (interceptor == null) {
            return;
        }

        mOkHttpClient = mOkHttpClient.newBuilder().addInterceptor(interceptor).build();
    }
}
