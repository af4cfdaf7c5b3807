package com.yy.base.okhttp.request;

import com.yy.base.okhttp.callback.Callback;
import com.yy.base.taskexecutor.YYTaskExecutor;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Runs a built RequestCall asynchronously: the body is parsed on OkHttp's thread and the result
 * is handed to the callback on the main thread.
 */
public class Delivery {
    public static final Delivery instance = new Delivery();

    private Delivery() {
    }

    /**
     * A failure, a cancel, a non-2xx code or an exception from parseNetworkResponse ends in
     * onError; otherwise onResponse gets what parseNetworkResponse returned.
     */
    public void execute(RequestCall requestCall, final Callback callback) {
        // Read once here and passed to every callback of this call.
        final int id = requestCall.getOkHttpRequest().getId();
        requestCall.getCall().enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailResult(call, e, callback, id);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Object result = null;
                try {
                    // A call canceled after its response arrived still ends in onError, never in
                    // onResponse.
                    if (call.isCanceled()) {
                        sendFailResult(call, new IOException("Canceled!"), callback, id);
                        return;
                    }
                    // isSuccessful holds only for codes 200 to 299, so an unfollowed 3xx is also a
                    // failure.
                    if (!response.isSuccessful()) {
                        sendFailResult(call, new IOException("request failed, response's code is : " + response.code()), callback, id);
                        return;
                    }
                    // Parsing runs here, on OkHttp's thread, so the body is read before anything
                    // is posted to the main thread.
                    result = callback.parseNetworkResponse(response, id);
                    sendSuccessResult(result, callback, id);
                } catch (Exception e) {
                    // Parse exceptions are delivered like network failures, and any partial result
                    // is dropped.
                    sendFailResult(call, e, callback, id);
                } finally {
                    // A callback that hands the Response itself on still needs its body open.
                    if (result != response && response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    private void sendFailResult(final Call call, final Exception e, final Callback callback, final int id) {
        YYTaskExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
            }
        });
    }

    /**
     * The result goes over as is. When it is the Response, its body is read on the main thread.
     */
    private void sendSuccessResult(final Object result, final Callback callback, final int id) {
        YYTaskExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(result, id);
            }
        });
    }
}
