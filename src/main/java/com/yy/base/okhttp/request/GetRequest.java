/*
 * Builds a plain GET request with no body, on top of the shared request-building base class.
 */
package com.yy.base.okhttp.request;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class GetRequest extends OkHttpRequest {


    public GetRequest(OkHttpClient executor, String url, Object tag, Map<String, String> params, Map<String, String> headers, int id) {
        super(executor, url, tag, params, headers, id);
    }

    @Override
    protected RequestBody buildRequestBody() {
        // Returns null because a GET carries no body; the buildRequest override never uses it.
        return null;
    }

    @Override
    protected Request.Builder buildRequest(RequestBody requestBody) {
        return builder.get();
    }

}
