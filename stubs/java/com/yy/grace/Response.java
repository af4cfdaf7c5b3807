// A small working stand-in for the outside Grace networking library, written for this project.
package com.yy.grace;

/** A successful (2xx) response with its converted body. */
public final class Response<T> {
    private final T mBody;

    Response(T body) {
        mBody = body;
    }

    /** The converted body; a ResponseBody is the caller's to close. */
    public T body() {
        return mBody;
    }
}
