// A small working stand-in for the outside Grace networking library, written for this project.
package com.yy.grace;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * One request of a Grace. A failure is sent again while a retry strategy allows it.
 */
public final class Call<T> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Grace mGrace;
    private final Request<T> mRequest;

    Call(Grace grace, Request<T> request) {
        mGrace = grace;
        mRequest = request;
    }

    /**
     * Runs the request on the Grace's executor and calls back on the main thread (a null callback
     * is allowed); a FileCallback's progress and cancel are asked on the executor's thread.
     */
    public void enqueue(Callback<T> callback) {
        mGrace.executor().execute(() -> {
            Response<T> response;
            try {
                response = run(callback);
            } catch (Exception e) {
                if (callback != null) {
                    MAIN.post(() -> callback.onFailure(this, e));
                }
                return;
            }
            if (callback != null) {
                MAIN.post(() -> callback.onResponse(this, response));
            }
        });
    }

    /** Runs the request on the calling thread; any failure comes out as an IOException. */
    public Response<T> execute() throws IOException {
        try {
            return run(null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private Response<T> run(Callback<T> callback) throws Exception {
        for (int retried = 0; ; retried++) {
            try {
                return new Response<>((T) mGrace.send(mRequest, callback));
            } catch (Exception e) {
                if (!mGrace.shouldRetry(retried, e, mRequest.getGroup())) {
                    throw e;
                }
            }
        }
    }
}
