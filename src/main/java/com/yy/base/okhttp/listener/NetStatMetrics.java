package com.yy.base.okhttp.listener;

/**
 * Figures of one finished call. Times are milliseconds since the call's listener was created,
 * 0 when the event never fired.
 */
public interface NetStatMetrics {
    String getUrl();

    /**
     * A reused connection fires no DNS or connect events, so those times stay 0.
     */
    long getDnsStart();

    long getDnsEnd();

    long getConnectStart();

    long getConnectEnd();

    long getSecureConnStart();

    long getSecureConnEnd();

    long getConnacquired();

    long getRequestHeaderStart();

    long getRequestHeaderEnd();

    /**
     * getResponeHeaderStart minus getRequestHeaderEnd gives the wait for the server, e.g. 180 -
     * 120 = 60 ms.
     */
    long getResponeHeaderStart();

    long getResponeHeaderEnd();

    long getResponseBodyStart();

    long getRequestEnd();

    boolean getSocketReused();

    long getTotalTimeMs();

    long getReceivedByteCount();

    String getRemoteIp();

    String getProtocol();

    int getRedirectsTimes();

    /**
     * The HTTP code, or a network error code when the call failed.
     */
    int getCode();

    String getMethod();

    Exception getException();

    /**
     * 0 success, 1 failure, 2 cancel.
     */
    int getFinishedReason();

    boolean isRetry();

    AbstractBizTag getBizTag();

    String getContentEncoding();

    String getSname();

    String getYmicMethod();
}
