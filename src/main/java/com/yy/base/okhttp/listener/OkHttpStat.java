/*
 * Listens to OkHttp call events for the single Call passed to the constructor and ignores events
 * from any other call. It records each phase as milliseconds elapsed since construction, along
 * with remote IP, protocol, connection reuse, status code and byte count. When the call ends,
 * proParams snapshots these fields into a NetStatMetricsImpl, which is handed to
 * OkHttpStatDelegate if its stat switch is on. A normal end is reported only after a response was
 * seen and its code is not a redirect. A failure is always built and logged, and a socket timeout
 * may also mark the acquired connection so it takes no new streams.
 */
package com.yy.base.okhttp.listener;

import androidx.annotation.Nullable;

import com.yy.base.env.RuntimeContext;
import com.yy.base.featurelog.FeatureLog;
import com.yy.base.logger.MLog;
import com.yy.base.okhttp.request.OkHttpStatDelegate;
import com.yy.base.utils.network.NetworkUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;

/**
 * okhttp的网络质量统计
 */
public class OkHttpStat extends EventListener
{

    private static final String TAG = "OkHttpStat";
    /**
     * Wall-clock milliseconds, taken at construction rather than at callStart.
     */
    private long mCallStartMillis = System.currentTimeMillis();

    /**
     * Phase fields hold offsets in milliseconds from mCallStartMillis, filled by time(); 0 means
     * the event never fired for this call, e.g. DNS and connect stay 0 when a pooled connection is
     * reused.
     */
    private long mDnsStart = 0;
    private long mDnsEnd = 0;
    private long mConnectStart = 0;
    private long mSecureConnectStart = 0;
    private long mSecureConnectEnd = 0;
    private long mConnectEnd = 0;
    private long mConnectionAcquired = 0;
    private long mRequestHeadersStart = 0;
    private long mRequestHeadersEnd = 0;
    private long mResponseHeadersStart = 0;
    private long mResponseHeadersEnd = 0;
    private long mResponseBodyStart = 0;
    private long mRequestEnd = 0;


    /**
     * Set only in callFailed and used only in its log line; NetStatMetricsImpl reports mRequestEnd
     * as total time instead.
     */
    private long mTotalTime = 0;
    /**
     * -1 until responseHeadersEnd copies the body's content length (itself -1 when unknown), then
     * responseBodyEnd replaces it with the bytes actually read.
     */
    private long mByteCount = -1;
    /**
     * -999 is the sentinel that codeInit and isSuccessful test against; responseHeadersEnd
     * overwrites it with the HTTP status.
     */
    private int mCode = -999;
    private String mRemoteIp;
    private String mProtocol;
    private String mTag;
    private String mUrl;
    /**
     * Starts true, and every connect or TLS event sets it false, so it stays true only when the
     * call got a connection without any connect events.
     */
    private boolean mReuse = true;
    private int mRedirectsTimes = 0;
    private String mContentEncoding;
    /**
     * Replaced in connectionAcquired by request header values, which are null when the request
     * lacks those headers.
     */
    private String mSname = "";
    private String mYmicMethod = "";

    /**
     * Every callback compares identity against this and returns early for a different Call, so one
     * listener instance tracks only this call.
     */
    private final Call mCall;
    @Nullable
    private WeakReference<RealConnection> mRealConnectionRef;
    /**
     * Used only as a flag. It is created with no fields set when response headers or body end, and
     * set back to null by callEnd and callFailed; callEnd reports only while it is non-null.
     */
    private OkHttpStatMetric mOkHttpStatMetric;
    /**
     * When true, a socket timeout in callFailed marks the acquired connection as taking no new
     * streams.
     */
    private final boolean mCloseWhenTimeout;

    private AbstractBizTag mAbstractBizTag;
    public OkHttpStat(Call call, boolean closeWhenTimeout)
    {
        mCall = call;
        mUrl = call.request().url().toString();
        mCloseWhenTimeout = closeWhenTimeout;
        // Request.tag(BizTag.class) yields the tag stored under that class, or null; without one
        // mTag stays null and the debug FeatureLog lines use a null tag.
        mAbstractBizTag = call.request().tag(BizTag.class);
        MLog.debug(TAG, "bizTag is " + mAbstractBizTag);
        if (mAbstractBizTag != null) {
            mTag = mAbstractBizTag.logTag();
        }
    }


    /***  -----------------business call start------------- **/
    private static void handlerStat(final NetStatMetrics netStatMetrics) {
        // Reporting is skipped while the delegate's switch is off, though callFailed still writes
        // its FeatureLog entry.
        if (OkHttpStatDelegate.isStatSwitchOn()) {
            OkHttpStatDelegate.onStat(netStatMetrics);
        }
    }

    private HashMap<String, Object> proParams() {
        // Values are autoboxed: the long fields become Long, mReuse a Boolean and mRedirectsTimes
        // an Integer, matching the casts in NetStatMetricsImpl, whose keys must match these.
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("dnsstart", mDnsStart);
        hashMap.put("dnsend", mDnsEnd);
        hashMap.put("connstart", mConnectStart);
        hashMap.put("secureconnstart", mSecureConnectStart);
        hashMap.put("secureconnend", mSecureConnectEnd);
        hashMap.put("connend", mConnectEnd);
        hashMap.put("connacquired", mConnectionAcquired);
        hashMap.put("reqheaderstart", mRequestHeadersStart);
        hashMap.put("reqheaderend", mRequestHeadersEnd);
        hashMap.put("respheaderstart", mResponseHeadersStart);
        hashMap.put("respheaderend", mResponseHeadersEnd);
        hashMap.put("respbodystart", mResponseBodyStart);
        hashMap.put("reqend", mRequestEnd);
        hashMap.put("remoteip", mRemoteIp);
        hashMap.put("protocol", mProtocol);
        hashMap.put("reuse", mReuse);
        hashMap.put("redirects", mRedirectsTimes);
        hashMap.put("receivedbytecount", mByteCount);
        return hashMap;
    }

    /**
     * 服务器code 是否被赋值过
     */
    private boolean codeInit(){
        return mCode != -999 ? true : false;
    }

    private void recordEventLog(String msg, Call call){
        if (RuntimeContext.sIsDebuggable)
            FeatureLog.d(mTag,"okhttp " + msg + "  " + call.request().url().url().toString());
    }

    /**
     * 距本次调用开始的耗时(毫秒)
     */
    private long time() {
        // E.g. a listener built at wall time 1000 ms that sees DNS start at 1012 ms stores 12.
        return System.currentTimeMillis() - mCallStartMillis;
    }

    @Override
    public void callStart(Call call) {
        if (call != mCall)
            return;

        recordEventLog("callStart 0",call);
        super.callStart(call);
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        if (call != mCall)
            return;

        mDnsStart = time();
        recordEventLog("mDnsStart " + mDnsStart,call);
        super.dnsStart(call, domainName);
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        if (call != mCall)
            return;

        mDnsEnd = time();
        recordEventLog("mDnsEnd " + mDnsEnd,call);
        super.dnsEnd(call, domainName, inetAddressList);
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        if (call != mCall)
            return;

        mConnectStart = time();
        mReuse = false;
        // Records the address being tried; connectEnd or connectFailed later overwrite it.
        mRemoteIp = inetSocketAddress.getAddress().getHostAddress();
        recordEventLog("mConnectStart " + mConnectStart,call);
        super.connectStart(call, inetSocketAddress, proxy);
    }

    @Override
    public void secureConnectStart(Call call) {
        if (call != mCall)
            return;

        mSecureConnectStart = time();
        mReuse = false;
        recordEventLog("mSecureConnectStart " + mSecureConnectStart,call);
        super.secureConnectStart(call);
    }

    @Override
    public void secureConnectEnd(Call call, @Nullable Handshake handshake) {
        if (call != mCall)
            return;

        mSecureConnectEnd = time();
        mReuse = false;
        recordEventLog("mSecureConnectEnd " + mSecureConnectEnd,call);
        super.secureConnectEnd(call, handshake);
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable Protocol protocol) {
        if (call != mCall)
            return;

        mConnectEnd = time();
        // A null protocol keeps whatever value was recorded before.
        if (protocol != null)
            mProtocol = protocol.toString();
        mReuse = false;
        mRemoteIp  = inetSocketAddress.getAddress().getHostAddress();
        recordEventLog("mConnectEnd time = " + mConnectEnd,call);
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable Protocol protocol, IOException ioe) {
        if (call != mCall)
            return;

        // Keeps the failed route's IP and protocol; no end time is recorded here, so mConnectEnd
        // keeps its prior value.
        if (protocol != null)
            mProtocol = protocol.toString();
        mRemoteIp  = inetSocketAddress.getAddress().getHostAddress();
        recordEventLog("connectFailed " + time(),call);
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        if (call != mCall)
            return;

        mConnectionAcquired = time();
        // Fires for new and pooled connections alike, so a reused connection still gets its
        // protocol and remote IP from here.
        mProtocol = connection.protocol().toString();
        mRemoteIp  = connection.route().socketAddress().getAddress().getHostAddress();
        recordEventLog("mConnectionAcquired " + mConnectionAcquired + "  ip = " + mRemoteIp + " mReuse = " + mReuse,call);
        // Service and method names come from the request headers named by the constants at the end
        // of this class.
        mSname = call.request().header(X_YMICRO_API_SERVICE_NAME);
        mYmicMethod = call.request().header(X_YMICRO_API_METHOD_NAME);
        // Only a RealConnection can be marked by handleCallFailed; other Connection types leave
        // the reference null.
        if (connection instanceof RealConnection){
            mRealConnectionRef = new WeakReference<RealConnection>((RealConnection) connection);
        }
        super.connectionAcquired(call, connection);
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        if (call != mCall)
            return;

        mProtocol = connection.protocol().toString();
        mRemoteIp  = connection.route().socketAddress().getAddress().getHostAddress();
        recordEventLog("connectionReleased " + time(),call);
        super.connectionReleased(call, connection);
    }

    @Override
    public void requestHeadersStart(Call call) {
        if (call != mCall)
            return;

        mRequestHeadersStart = time();
        recordEventLog("mRequestHeadersStart " + mRequestHeadersStart,call);
        super.requestHeadersStart(call);
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        if (call != mCall)
            return;

        mRequestHeadersEnd = time();
        recordEventLog("mRequestHeadersEnd " + mRequestHeadersEnd,call);
        super.requestHeadersEnd(call, request);
    }

    @Override
    public void requestBodyStart(Call call) {
        if (call != mCall)
            return;

        recordEventLog("requestBodyStart " + time(),call);
        super.requestBodyStart(call);
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        if (call != mCall)
            return;

        recordEventLog("requestBodyEnd " + time() ,call);
        super.requestBodyEnd(call, byteCount);
    }

    @Override
    public void responseHeadersStart(Call call) {
        if (call != mCall)
            return;

        mResponseHeadersStart = time();
        recordEventLog("mResponseHeadersStart " + time() , call);
        super.responseHeadersStart(call);
    }

    /**
     * True only for 2xx; before any response the -999 sentinel makes it false.
     */
    public boolean isSuccessful() {
        return mCode >= 200 && mCode < 300;
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        if (call != mCall)
            return;

        mResponseHeadersEnd = time();

        if (response != null) {
            // Content length from the response, later replaced in responseBodyEnd by the count of
            // bytes read.
            if (response.body() != null)
                mByteCount = response.body().contentLength();
        }
        if (response != null){
            mProtocol = response.protocol().toString();
            mCode = response.code();
            mContentEncoding = response.header("Content-Encoding");
            String method = call.request().method();
            // Each redirect response raises the count; e.g. a GET answered 302 then 200 ends with
            // mRedirectsTimes 1 and mCode 200.
            if (isRedirects(method, mCode))
                mRedirectsTimes++;
        }
        // Marks that a response arrived, which callEnd requires before reporting.
        mOkHttpStatMetric = new  OkHttpStatMetric();
        recordEventLog("mResponseHeadersEnd " + time() + " code = " + mCode + " mByteCount = " + mByteCount + " mContentEncoding = " + mContentEncoding, call);
        super.responseHeadersEnd(call, response);
    }

    @Override
    public void responseBodyStart(Call call) {
        if (call != mCall)
            return;

        mResponseBodyStart = time();
        recordEventLog("mResponseBodyStart time = " + mResponseBodyStart, call);
        super.responseBodyStart(call);
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        if (call != mCall)
            return;

        mRequestEnd = time();
        // The body-end offset doubles as the total time that NetStatMetricsImpl reports.
        mTotalTime = mRequestEnd;
        mByteCount = byteCount;
        mOkHttpStatMetric = new  OkHttpStatMetric();
        recordEventLog("responseBodyEnd " + time() + " mByteCount = " + mByteCount + "  call = " + call + " mCall = " + mCall, call);
        super.responseBodyEnd(call, byteCount);
    }

    @Override
    public void callEnd(Call call) {
        if (call != mCall)
            return;

        super.callEnd(call);
        recordEventLog("callEnd " + mRequestEnd,call);
        // Skips reporting when the final code is itself a redirect per isRedirects (e.g. a POST
        // ending on 302) or when no response or code was recorded; a GET that followed a 301 to a
        // 200 reports code 200 with redirects 1.
        if (OkHttpStatDelegate.isStatSwitchOn() && !isRedirects(call.request().method(), mCode)
                && mOkHttpStatMetric != null && codeInit()) {
            // finishReason: 2 = cancel, 0 = success
            NetStatMetricsImpl netStatMetrics = new NetStatMetricsImpl(proParams(), mAbstractBizTag, mCode, call.isCanceled() ? 2 : 0, null, call.request().method(), mUrl, mContentEncoding, mSname, mYmicMethod);
            handlerStat(netStatMetrics);
        }
        // Cleared so a later callEnd on this listener cannot report again without a new response.
        mOkHttpStatMetric = null;
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        if (call != mCall)
            return;

        // Unlike callEnd, this path does not depend on a response having arrived; it always builds
        // metrics and logs them.
        mTotalTime = time();
        // NetworkUtils maps the IOException to the code reported in place of an HTTP status.
        int errCode = NetworkUtils.getErrorCodeByExc(ioe);
        // finishReason: 2 = cancel, 1 = fail
        final NetStatMetricsImpl netStatMetrics = new NetStatMetricsImpl(proParams(),mAbstractBizTag, errCode, call.isCanceled() ? 2 : 1, ioe, call.request().method(), mUrl,mContentEncoding, mSname, mYmicMethod);
        handlerStat(netStatMetrics);
        // The FeatureLog entry is written even when the stat switch is off.
        logStat(netStatMetrics, "okhttp");
        recordEventLog("callFailed " + mTotalTime + "   e = " + ioe + " isCancel = " + call.isCanceled() + " call = " + call +" mCall = " + mCall, call);
        mOkHttpStatMetric = null;
        // Runs after the report is built, so the metrics reflect the call before any connection
        // marking.
        handleCallFailed(call,ioe);
        super.callFailed(call, ioe);
    }

    /**
     * Mirrors redirect-following: 307 and 308 count only for GET and HEAD, while 300, 301, 302 and
     * 303 count for any method.
     */
    private boolean isRedirects(String method, int httpCode) {
        // E.g. POST with 307 gives false, GET with 307 gives true, any method with 302 gives true,
        // and 200 gives false.
        boolean redirect = false;
        if (httpCode == 308 || httpCode == 307) {
            redirect = false;
            if ("GET".equals(method) || "HEAD".equals(method))
                redirect = true;
        } else if (httpCode == 300 || httpCode == 301 || httpCode == 302 || httpCode == 303) {
            redirect = true;
        }
        return redirect;
    }

    /**
     * Business type -1 and isFile/failover false are logged when the tag is missing or is not a
     * BizTag; finish reason 0 prints as success, 2 as cancel and any other value as fail.
     */
    private void logStat(NetStatMetrics netStatMetrics, String netType) {
        AbstractBizTag abstractBizTag = netStatMetrics.getBizTag();
        BizTag bizTag = null;
        if (abstractBizTag instanceof BizTag) {
            bizTag = (BizTag) abstractBizTag;
        }
        int businessType = -1;
        boolean isFile = false;
        boolean failover = false;
        if (bizTag != null) {
            businessType = bizTag.businessType;
            isFile = bizTag.isFile;
            failover = bizTag.failOver;
        }
        FeatureLog.i("FTQuicNet", "\nnetType = " + netType + "\nbusinessType = " + businessType + "\nurl = " + netStatMetrics.getUrl() + "\ncode = " + netStatMetrics.getCode() + "\nrequestMethod = "
                + netStatMetrics.getMethod() + "\nbodyLength = " + netStatMetrics.getReceivedByteCount() + "\nsource = "
                + netStatMetrics.getProtocol() + "\nexpendTime = " + netStatMetrics.getTotalTimeMs() + "\nisRetry = "
                + netStatMetrics.isRetry() + "\nisFile = " + isFile + "\nremoteIp = " + netStatMetrics.getRemoteIp()
                + "\nreuse = " + netStatMetrics.getSocketReused() + "\nfailover = " + failover + "\ncdnname = "
                + "\ncontentEncoding = " + netStatMetrics.getContentEncoding() + "\nfinishedReason = " + (netStatMetrics.getFinishedReason() == 0 ? "sucess" : (netStatMetrics.getFinishedReason() == 2 ? "cancel" : "fail")) + "\n"
                + (netStatMetrics.getException() != null ? "errMsg = " + netStatMetrics.getException().toString() : ""));
    }

    /**** --------------business call end------------------ **/


    /**
     * -------链接超时，连接回收处理------
     * -------能处理的只是有链接拿到后报错了---------
     */
    private void handleCallFailed(Call call,IOException ex) {
        // Nothing happens without an exception, when the option is off, or when the call was
        // canceled.
        if (ex == null || !mCloseWhenTimeout || call.isCanceled())
            return;


        MLog.debug(TAG, "handleCallFailed: " + ex.getMessage());
        // There is nothing to mark without an acquired connection, or once it has been collected.
        RealConnection conn = mRealConnectionRef == null ? null : mRealConnectionRef.get();
        if (conn == null)
            return;
        // Only socket timeouts mark the connection; other IOExceptions leave it as it was.
        if (ex instanceof SocketTimeoutException) {
            ConnectionPool pool = getConnectionPool(conn);
            if (pool == null) {
                // noNewStreams stops OkHttp from placing new exchanges on this connection, so
                // later calls use another one; when the pool cannot be read, the flag is set
                // without holding any lock.
                conn.noNewStreams = true;
                MLog.error(TAG, "pool is null sockettimeout connection onNewStreams set true");
                return;
            }
            synchronized (pool) {
                conn.noNewStreams = true;
                MLog.error(TAG, "sockettimeout connection onNewStreams set true");
            }

        }
    }

    @Nullable
    private ConnectionPool getConnectionPool(final RealConnection connection) {
        ConnectionPool pool = null;
        try {
            // The pool is read from the connection's private connectionPool field by reflection;
            // if the field is absent or inaccessible, the exception is printed and null is
            // returned.
            Field field = connection.getClass().getDeclaredField("connectionPool");
            field.setAccessible(true);
            pool = (ConnectionPool) field.get(connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pool;
    }



    /** --------------------------------常用客户端服务端交互协颖头----------------------------------- **/
    public static final String X_YMICRO_API_SERVICE_NAME = "X-Ymicro-Api-Service-Name";
    /**
     * Request header names read in connectionAcquired to fill mSname and mYmicMethod.
     */
    public static final String X_YMICRO_API_METHOD_NAME = "X-Ymicro-Api-Method-Name";

}
