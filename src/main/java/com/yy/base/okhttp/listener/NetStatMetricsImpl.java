/*
 * Read-only view of one finished or failed call. Code, finish reason, exception, method, URL and
 * header-derived names are held in fields. Phase timings and connection details are looked up by
 * string key in the map given to the constructor. OkHttpStat builds that map in proParams and
 * creates one instance for each report.
 */
package com.yy.base.okhttp.listener;

import java.util.HashMap;

/**
 * 网络质量统计
 */
public class NetStatMetricsImpl implements NetStatMetrics
{
    /**
     * Each key read below must be present with the matching boxed type: Long for times and byte
     * count, Boolean for reuse, Integer for redirects, String for ip and protocol. A missing key
     * unboxes null and throws NullPointerException, and a different box type throws
     * ClassCastException.
     */
    private HashMap<String,Object> mHashMap ;
    private AbstractBizTag mAbstractBizTag;
    private int mCode;
    private int mFinishReason;
    private Exception mException;
    private String mMethod ;
    private String mUrl;
    private String mContentEncoding;
    private String mSname;
    private String mYmicMethod;

    public NetStatMetricsImpl(HashMap<String,Object> hashMap, final AbstractBizTag abstractBizTag, final int code,
                       final int finishReason, final Exception e, final String method, final String url, final String contentEncoding, final String sname, final String ymicMethod){
        mHashMap = hashMap;
        mAbstractBizTag = abstractBizTag;
        mCode = code;
        mFinishReason = finishReason;
        mException = e;
        mMethod = method;
        mUrl = url;
        mContentEncoding = contentEncoding;
        mSname = sname;
        mYmicMethod = ymicMethod;
    }


    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public long getDnsStart() {
        return (long) mHashMap.get("dnsstart");
    }

    @Override
    public long getDnsEnd() {
        return (long) mHashMap.get("dnsend");
    }

    @Override
    public long getConnectStart() {
        return (long) mHashMap.get("connstart");
    }

    @Override
    public long getConnectEnd() {
        return (long) mHashMap.get("connend");
    }

    @Override
    public long getSecureConnStart() {
        return (long) mHashMap.get("secureconnstart");
    }

    @Override
    public long getSecureConnEnd() {
        return (long) mHashMap.get("secureconnend");
    }

    @Override
    public long getConnacquired() {
        return (long) mHashMap.get("connacquired");
    }

    @Override
    public long getRequestHeaderStart() {
        return (long) mHashMap.get("reqheaderstart");
    }

    @Override
    public long getRequestHeaderEnd() {
        return (long) mHashMap.get("reqheaderend");
    }

    @Override
    public long getResponeHeaderStart() {
        return (long) mHashMap.get("respheaderstart");
    }

    @Override
    public long getResponeHeaderEnd() {
        return (long) mHashMap.get("respheaderend");
    }

    @Override
    public long getResponseBodyStart() {
        return (long) mHashMap.get("respbodystart");
    }

    @Override
    public long getRequestEnd() {
        return (long) mHashMap.get("reqend");
    }

    @Override
    public boolean getSocketReused() {
        return (boolean) mHashMap.get("reuse");
    }

    @Override
    public long getTotalTimeMs() {
        // Returns the request-end offset, which OkHttpStat measures in milliseconds from its own
        // construction, so it is 0 when no response body finished.
        return getRequestEnd();
    }

    @Override
    public long getReceivedByteCount() {
        return (long) mHashMap.get("receivedbytecount");
    }

    @Override
    public String getRemoteIp() {
        return (String)mHashMap.get("remoteip");
    }

    @Override
    public String getProtocol() {
        return (String)mHashMap.get("protocol");
    }

    @Override
    public int getRedirectsTimes() {
        return (int) mHashMap.get("redirects");
    }

    @Override
    public int getCode() {
        return mCode;
    }

    @Override
    public String getMethod() {
        return mMethod;
    }

    @Override
    public Exception getException() {
        return mException;
    }

    @Override
    public int getFinishedReason() {
        return mFinishReason;
    }

    @Override
    public boolean isRetry() {
        // Always false; no retry state is kept.
        return false;
    }

    @Override
    public AbstractBizTag getBizTag() {
        return mAbstractBizTag;
    }

    @Override
    public String getContentEncoding() {
        return mContentEncoding;
    }

    @Override
    public String getSname() {
        return mSname;
    }

    @Override
    public String getYmicMethod() {
        return mYmicMethod;
    }
}
