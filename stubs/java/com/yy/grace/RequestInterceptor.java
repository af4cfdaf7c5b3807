// A small working stand-in for the outside Grace networking library, written for this project.
package com.yy.grace;

/** Sees every request before it is sent and returns the one to send (e.g. with common headers). */
public interface RequestInterceptor {
    okhttp3.Request intercept(okhttp3.Request request);
}
