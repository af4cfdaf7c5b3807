/*
 * Collects a method name and an optional body for requests other than GET and POST, then hands
 * them with the shared fields to OtherRequest when built.
 */
package com.yy.base.okhttp.builder;

import com.yy.base.okhttp.request.OtherRequest;
import com.yy.base.okhttp.request.RequestCall;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * PUT, DELETE, PATCH等其他方法
 */
public class OtherRequestBuilder extends OkHttpRequestBuilder<OtherRequestBuilder>
{
    private RequestBody requestBody;
    private String method;
    private String content;

    public OtherRequestBuilder(OkHttpClient executor, String method)
    {
        super(executor);
        this.method = method;
    }

    public OtherRequestBuilder requestBody(RequestBody requestBody)
    {
        this.requestBody = requestBody;
        return this;
    }

    /**
     * Sent as text/plain when no RequestBody is set.
     */
    public OtherRequestBuilder requestBody(String content)
    {
        this.content = content;
        return this;
    }

    @Override
    public RequestCall build()
    {
        // Both body forms are passed on. OtherRequest uses requestBody when it is set and falls
        // back to content only when it is null. params reach the request but are not sent.
        return new OtherRequest(executor,requestBody, content, method, url, tag, params, headers,id).build();
    }
}
