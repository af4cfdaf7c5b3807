// A small working stand-in for the outside Grace networking library, written for this project.
package com.yy.grace.networkinterceptor;

import android.os.SystemClock;
import android.util.Log;

import com.yy.grace.Request;

import java.io.IOException;

import okhttp3.HttpUrl;

/** Runs each network exchange and logs its scene, method, host and path, result and time. */
public class GraceNetworkInterceptor {
    private static final String TAG = "GraceNet";

    public okhttp3.Response intercept(Request.Group group, okhttp3.Call call) throws IOException {
        HttpUrl url = call.request().url();
        String what = group + " " + call.request().method() + " " + url.host() + url.encodedPath();
        long start = SystemClock.elapsedRealtime();
        try {
            okhttp3.Response response = call.execute();
            Log.i(TAG, what + " -> " + response.code() + " in " + (SystemClock.elapsedRealtime() - start) + "ms");
            return response;
        } catch (IOException e) {
            Log.w(TAG, what + " failed in " + (SystemClock.elapsedRealtime() - start) + "ms: " + e);
            throw e;
        }
    }
}
