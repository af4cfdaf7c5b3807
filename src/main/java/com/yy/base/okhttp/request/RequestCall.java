/*
 * Wraps one built request and runs it through a wrapper callback that reports to a shared monitor
 * and may retry once on a backup URL. The public execute(Callback) reports the start, then the
 * private execute builds the OkHttp Call and hands it with the wrapper to Delivery. On a retryable
 * first failure, the wrapper asks the shared retry callback for a backup URL. If it gets one, it
 * swaps the URL and runs again with retry set. The retry path never looks for another URL, so at
 * most one retry happens. The monitor and retry callback are static and shared by every instance.
 */
package com.yy.base.okhttp.request;

import android.os.SystemClock;
import android.widget.Toast;

import com.yy.base.env.RuntimeContext;
import com.yy.base.featurelog.FeatureLog;
import com.yy.base.logger.MLog;
import com.yy.base.okhttp.OkHttpUtils;
import com.yy.base.okhttp.callback.Callback;
import com.yy.base.okhttp.callback.FileCallBack;
import com.yy.base.okhttp.listener.BizTag;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.ToastUtils;
import com.yy.base.utils.network.NetworkUtils;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RequestCall {
    private static volatile int sIndex = 0;
    /**
     * Per-instance id taken at construction; the monitor uses it to match start, response, failure
     * and cancel events.
     */
    private int mIndex = generateIndex();
    private OkHttpRequest okHttpRequest;
    private Request request;
    private Call call;

    /**
     * Zero means "not set". Only positive values cause a per-call client copy in buildCall.
     */
    private long readTimeOut;
    private long writeTimeOut;
    private long connTimeOut;
    protected static volatile IMonitorCallBack sMonitor;
    protected static volatile IRetryerCallBack sRetryerCallBack;
    private long lastUseTime;
    private OkHttpClient clone;
    private long mStartTime;
    private String mOriginUrl;
    private boolean mIsFile = false;
    private boolean mIsRetry = false;
    private boolean mFailOver = false;

    public RequestCall(OkHttpRequest request) {
        this.okHttpRequest = request;

        mStartTime = System.currentTimeMillis();
        mOriginUrl = request.getUrl();
        // In debuggable builds, logs any request made before app startup finishes, except URLs
        // containing the game-list path.
        if (mOriginUrl != null && RuntimeContext.sIsDebuggable && !RuntimeContext.sIsAppStartFinished) {
            if (mOriginUrl.contains("gameMeta/go/getGameListB")) {
                return;
            }

            MLog.error("RequestCall", "%s request hanppen with startup no finished!", mOriginUrl);
        }

    }

    public RequestCall readTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
        return this;
    }

    public RequestCall writeTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
        return this;
    }

    public RequestCall connTimeOut(long connTimeOut) {
        this.connTimeOut = connTimeOut;
        return this;
    }

    public RequestCall failOver(boolean failOver) {
        this.mFailOver = failOver;
        return this;
    }

    public Call buildCall(Callback callback) {
        BizTag bizTag = new BizTag();
        bizTag.isFile = mIsFile;
        bizTag.businessType = 2;
        bizTag.tag = "FTQuicNetRequestCall";
        // Attaches a BizTag under the BizTag class key, so code that reads request tags by class
        // can see the file flag and business type.
        request = generateRequest(callback).tag(BizTag.class, bizTag).build();

        // If any timeout is set, the unset ones fall back to the default. For example, a read
        // timeout of 5000 with the other two at 0 gives read 5000 and default write and connect
        // timeouts on a copied client. If none is set, the shared client is used unchanged.
        if (readTimeOut > 0 || writeTimeOut > 0 || connTimeOut > 0) {
            readTimeOut = readTimeOut > 0 ? readTimeOut : OkHttpUtils.DEFAULT_MILLISECONDS;
            writeTimeOut = writeTimeOut > 0 ? writeTimeOut : OkHttpUtils.DEFAULT_MILLISECONDS;
            connTimeOut = connTimeOut > 0 ? connTimeOut : OkHttpUtils.DEFAULT_MILLISECONDS;

            clone = okHttpRequest.getOkHttpClient().newBuilder()
                    .readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
                    .writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS)
                    .connectTimeout(connTimeOut, TimeUnit.MILLISECONDS)
                    .build();


            call = clone.newCall(request);
        } else {
            call = okHttpRequest.getOkHttpClient().newCall(request);
        }

        return call;
    }

    public void replaceUrl(String newUrl) {
        okHttpRequest.replaceUrl(newUrl);
    }

    private Request.Builder generateRequest(Callback callback) {
        return okHttpRequest.generateRequest(callback);
    }


    public void onStartMonitor() {
        if (sMonitor != null && okHttpRequest != null) {
            sMonitor.onStart(mIndex, okHttpRequest.getOrigin(), okHttpRequest.getUrl(), okHttpRequest.getHeaders());
        }
    }

    public void onResponseMonitor(long len, boolean isRetry) {
        if (sMonitor != null && okHttpRequest != null) {
            sMonitor.onResponse(mIndex, okHttpRequest.getOrigin(), okHttpRequest.getUrl(), len, okHttpRequest.getHeaders());
        }
    }

    public void onFailureMonitor(Throwable e, boolean isRetry) {
        // Debug builds also show a long toast and a feature log with the exception message.
        if (RuntimeContext.sIsDebuggable) {

            ToastUtils.showToast(RuntimeContext.sApplicationContext, "网络异常！！日志TAG：FeatureQuicNet, 异常原因：" + e.getMessage(), Toast.LENGTH_LONG);

            FeatureLog.e("FTQuicNet", " network error e = " + e.getMessage());
        }

        if (sMonitor != null && okHttpRequest != null) {
            sMonitor.onFailure(mIndex, okHttpRequest.getOrigin(), okHttpRequest.getUrl(), e, okHttpRequest.getHeaders());
        }
    }

    /**
     * Reports the start only here, so a retry never sends a second onStart for the same index.
     */
    public void execute(Callback callback) {
        onStartMonitor();

        execute(callback, false);
    }

    private void execute(final Callback callback, final boolean retry) {
        // The retry window is measured from this timestamp.
        lastUseTime = SystemClock.uptimeMillis();
        mIsFile = callback instanceof FileCallBack;
        mIsRetry = retry;

        Callback myCallBack = new Callback() {

            @Override
            public Object parseNetworkResponse(Response response, int id) throws Exception {
                if (callback != null) {
                    return callback.parseNetworkResponse(response, id);
                }

                return null;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Only first-attempt failures are reported as origin errors. Retry failures go to
                // onRetryError with the backup URL.
                if (!retry) {
                    onOriginError(mOriginUrl, e);
                }

                if (retry && okHttpRequest != null) {
                    onRetryError(okHttpRequest.getUrl(), e, mOriginUrl);
                }

                String retryUrl = null;
                if (!retry && isErrorNeedRetry(e)) {
                    // Retries only if the failure came within 15 s of starting. A timeout after
                    // 3000 ms gets a backup URL; a failure after 20000 ms goes straight to the
                    // caller.
                    if (SystemClock.uptimeMillis() - lastUseTime < 15000L) {
                        retryUrl = (sRetryerCallBack != null ? sRetryerCallBack.getBackUpUrl(mOriginUrl) : null);
                    }
                }


                // With no backup URL, the error goes to the caller and the monitor. With one, the
                // caller hears nothing until the retry finishes.
                if (StringUtils.isEmpty(retryUrl)) {
                    if (callback != null) {
                        callback.onError(call, e, id);
                    }
                    onFailureMonitor(e, retry && okHttpRequest != null);
                    if (retry) {
                        MLog.error("RequestCall", "originUrl %s retry error!", mOriginUrl);
                    }
                } else {
                    MLog.error("RequestCall", "start retry, error url:%s retryUrl:%s", mOriginUrl, retryUrl);
                    // Rewrites the wrapped request's URL, while mOriginUrl keeps the first URL for
                    // logging and retry reports.
                    okHttpRequest.replaceUrl(retryUrl);
                    execute(callback, true);
                }
            }

            @Override
            public void onResponse(Object response, int id) {

                // Size for the monitor. For a Response it is the body's contentLength, which
                // OkHttp gives as -1 when unknown. For a String it is the character count.
                // Otherwise it is 0.
                long len = 0;
                if (response instanceof Response) {
                    ResponseBody res = ((Response) response).body();
                    if (res != null) {
                        len = res.contentLength();
                    }
                } else if (response instanceof String) {
                    len = ((String) response).length();
                }

                if (callback != null) {
                    callback.onResponse(response, id);
                }


                onResponseMonitor(len, retry && okHttpRequest != null);
                if (retry && okHttpRequest != null) {
                    onRetrySuccess(okHttpRequest.getUrl(), mOriginUrl);
                }
            }
        };

        // The call must be built before onBefore so that the request field is set when it is
        // passed to the caller.
        buildCall(myCallBack);

        if (callback != null)
            callback.onBefore(request, getOkHttpRequest().getId());
        Delivery.instance.execute(this, myCallBack);
    }

    /**
     * 判断是否需要重试
     */
    public static boolean isErrorNeedRetry(Exception e) {

        // No network means no retry. With a network, a null exception counts as retryable.
        boolean isNet = NetworkUtils.isNetworkAvailable(RuntimeContext.sApplicationContext);
        if(e == null || !isNet) {
            if(!isNet) {
                //没有网络也不重试
                return false;
            }
            return true;
        }

        // Host-resolution and no-route failures are not retried.
        if(e instanceof UnknownHostException || e instanceof NoRouteToHostException) {
            // 无法连接网络也不 重试
            return false;
        }

        return true;

    }

    public Call getCall() {
        return call;
    }

    public Request getRequest() {
        return request;
    }

    public OkHttpRequest getOkHttpRequest() {
        return okHttpRequest;
    }

    /**
     * Synchronous path: builds with no callback and skips the monitor and retry handling.
     */
    public Response execute() throws IOException {
        buildCall(null);
        return call.execute();
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }

        // Copies the volatile field once, so the null check and the call use the same monitor.
        IMonitorCallBack monitor = sMonitor;
        if (monitor != null && okHttpRequest != null) {
            monitor.onCancel(mIndex, okHttpRequest.getOrigin(), okHttpRequest.getUrl(), okHttpRequest.getHeaders());
        }
    }

    /**
     * Returns a backup URL only when url still equals the original (case ignored), meaning no
     * switch has happened yet.
     */
    public static String getRetryUrl(String originUrl, String url) {
        if (StringUtils.equalsIgnoreCase(originUrl, url)) {
            return sRetryerCallBack != null ? sRetryerCallBack.getBackUpUrl(originUrl) : null;
        }

        return null;
    }

    public static void onRetrySuccess(String url, String originUrl) {

        if (sRetryerCallBack != null) {
             sRetryerCallBack.onRetrySuccess(url);
        }

        MLog.error("RequestCall", "originUrl %s retry success!", originUrl);
    }

    public static void onRetryError(String url, Exception e, String originUrl) {
        if (sRetryerCallBack != null) {
            sRetryerCallBack.onRetryError(url, e);
        }

        MLog.error("RequestCall", "originUrl %s retry error!", originUrl);
    }

    public static void onOriginError(String originUrl, Exception e) {
        if (sRetryerCallBack != null) {
            sRetryerCallBack.onOriginError(originUrl, e);
        }
    }


    /**
     * Synchronized because ++ on a volatile field is not atomic, so concurrent constructions still
     * get distinct, increasing ids.
     */
    private static synchronized int generateIndex() {
        sIndex++;
        return sIndex;
    }

    public static void setMonitor(IMonitorCallBack monitor) {
        sMonitor = monitor;
    }

    public static void setRetryerCallBack(IRetryerCallBack retryerCallBack) {
        sRetryerCallBack = retryerCallBack;
    }

    /**
     * Monitor hook. Every event carries the request index, origin, current URL and headers.
     */
    public interface IMonitorCallBack {
        void onStart(int index, String origin, String url, Map<String, String> headers);

        void onCancel(int index, String origin, String url, Map<String, String> headers);

        void onFailure(int index, String origin, String url, Throwable e, Map<String, String> headers);

        void onResponse(int index, String origin, String url, long responseSize, Map<String, String> headers);
    }

    /**
     * Supplies backup URLs and receives the results of the original and retry attempts.
     */
    public interface IRetryerCallBack {

        String getBackUpUrl(String originUrl);

        void onRetrySuccess(String url);

        void onRetryError(String url, Exception e);

        void onOriginError(String originUrl, Exception e);
    }

}
