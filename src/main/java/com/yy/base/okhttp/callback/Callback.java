package com.yy.base.okhttp.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Result of one request. parseNetworkResponse runs on OkHttp's thread, onError and onResponse
 * on the main thread.
 */
public abstract class Callback<T> {

    /**
     * Called on the caller's thread just before the request is sent.
     */
    public void onBefore(Request request, int id) {
    }

    /**
     * Throwing here ends in onError. Returning the Response itself keeps its body open for
     * onResponse.
     */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    /**
     * Also receives cancels and non-2xx codes, as IOExceptions.
     */
    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
