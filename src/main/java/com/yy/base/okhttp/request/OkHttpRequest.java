package com.yy.base.okhttp.request;

import com.yy.base.okhttp.callback.Callback;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Base of all requests: holds what the builder gathered and makes a fresh Request.Builder for
 * each attempt, so a replaced URL is used by the next attempt.
 */
public abstract class OkHttpRequest {
    protected OkHttpClient executor;
    protected String url;
    protected Object tag;
    protected Map<String, String> params;
    protected Map<String, String> headers;
    protected int id;
    /**
     * The URL first given; replaceUrl does not change it.
     */
    private final String origin;

    /**
     * Replaced on every generateRequest, and subclasses set the method and body on this field in
     * buildRequest.
     */
    protected Request.Builder builder = new Request.Builder();

    protected OkHttpRequest(OkHttpClient executor, String url, Object tag, Map<String, String> params, Map<String, String> headers, int id) {
        this.executor = executor;
        this.url = url;
        this.origin = url;
        this.tag = tag;
        this.params = params;
        this.headers = headers;
        this.id = id;
    }

    protected abstract RequestBody buildRequestBody();

    protected abstract Request.Builder buildRequest(RequestBody requestBody);

    public RequestCall build() {
        return new RequestCall(this);
    }

    /**
     * Starts a new builder with the current URL, tag and headers, then lets the subclass set the
     * method and body. The callback is not used by these requests.
     */
    public Request.Builder generateRequest(Callback callback) {
        // A new builder each time, so no URL, method or body from an earlier attempt carries over.
        // Request.Builder.url throws here for a null or unparsable URL.
        builder = new Request.Builder().url(url).tag(tag);
        if (headers != null && !headers.isEmpty()) {
            // Headers.Builder.add rejects names or values with illegal characters. With no
            // headers, only OkHttp's own are sent.
            Headers.Builder headerBuilder = new Headers.Builder();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                headerBuilder.add(entry.getKey(), entry.getValue());
            }
            // Sets the whole header list at once. Each name appears once, since the source is a
            // map.
            builder.headers(headerBuilder.build());
        }
        // The body is built fresh for every attempt.
        return buildRequest(buildRequestBody());
    }

    public String getUrl() {
        return url;
    }

    public String getOrigin() {
        return origin;
    }

    public void replaceUrl(String newUrl) {
        // Only later generateRequest calls see the new URL. A Request already built keeps the old
        // one.
        url = newUrl;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getId() {
        return id;
    }

    public OkHttpClient getOkHttpClient() {
        return executor;
    }
}
