/*
 * Gathers a string body and its media type for a POST and hands them with the shared fields to
 * PostStringRequest.
 */
package com.yy.base.okhttp.builder;

import com.yy.base.okhttp.request.PostStringRequest;
import com.yy.base.okhttp.request.RequestCall;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * post一个字符串
 */
public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder>
{
    private String content;
    private MediaType mediaType;

    public PostStringBuilder(OkHttpClient executor){
        super(executor);
    }

    public PostStringBuilder content(String content)
    {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType)
    {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    public RequestCall build()
    {
        // A null content makes PostStringRequest throw IllegalArgumentException here, at build
        // time. A null mediaType falls back to text/plain with UTF-8.
        return new PostStringRequest(executor,url, tag, params, headers, content, mediaType,id).build();
    }
}
