/*
 * Empty placeholder: the constructor takes a tag and a response flag and discards both.
 */
package com.yy.base.okhttp.log;

public class LoggerInterceptor {
    public LoggerInterceptor(String tag, boolean showResponse) {
    }
}
