/*
 * Holds the fields every request builder shares: client, URL, tag, headers, params and id. Chained
 * setters fill them and return the concrete builder type. Each subclass reads these protected
 * fields in build and passes them to a request object, which it wraps in a RequestCall.
 */
package com.yy.base.okhttp.builder;

import com.yy.base.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Common part of the request builders; T is the concrete builder so chained calls keep its type.
 */
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder>
{
    protected OkHttpClient executor;
    protected String url;
    protected Object tag;
    protected Map<String, String> headers;
    protected Map<String, String> params;
    protected int id;

    public OkHttpRequestBuilder(OkHttpClient executor){
        this.executor = executor;
    }

    public T id(int id)
    {
        this.id = id;
        return (T) this;
    }

    public T url(String url)
    {
        this.url = url;
        return (T) this;
    }

    public T tag(Object tag)
    {
        this.tag = tag;
        return (T) this;
    }

    /**
     * Replaces any headers set before.
     */
    public T headers(Map<String, String> headers)
    {
        this.headers = headers;
        return (T) this;
    }

    public T addHeader(String key, String val)
    {
        if (this.headers == null)
        {
            // Created on first use as a LinkedHashMap, so headers keep the order they were added
            // in. A map given earlier to headers() is added to rather than replaced.
            headers = new LinkedHashMap<>();
        }
        headers.put(key, val);
        return (T) this;
    }

    public abstract RequestCall build();
}
