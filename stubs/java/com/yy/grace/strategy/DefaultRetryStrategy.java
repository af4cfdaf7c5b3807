// A small working stand-in for the outside Grace networking library, written for this project.
package com.yy.grace.strategy;

import com.yy.grace.Request;

import java.io.IOException;

/** Retries network failures (IOExceptions), at most retryTimes() times per call. */
public class DefaultRetryStrategy {

    /**
     * @param retried how many times this call has been sent again already
     * @return true for an IOException; false for a non-2xx code, a cancel or a body that did not convert
     */
    public boolean enableRetry(int retried, Throwable t, Request.Group group) {
        return t instanceof IOException;
    }

    public int retryTimes() {
        return 1;
    }
}
