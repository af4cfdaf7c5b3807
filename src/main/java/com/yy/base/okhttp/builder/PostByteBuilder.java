/*
 * Gathers a byte array and its media type for a POST whose body is those bytes. It passes them
 * with the URL, tag, headers and id to PostByteRequest.
 */
package com.yy.base.okhttp.builder;

import com.yy.base.okhttp.request.PostByteRequest;
import com.yy.base.okhttp.request.RequestCall;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * post一段字节
 */
public class PostByteBuilder extends OkHttpRequestBuilder<PostByteBuilder>
{
    private byte[] content;
    private MediaType mediaType;

    public PostByteBuilder(OkHttpClient executor){
        super(executor);
    }

    public PostByteBuilder content(byte[] content)
    {
        this.content = content;
        return this;
    }

    public PostByteBuilder mediaType(MediaType mediaType)
    {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    public RequestCall build()
    {
        // params are not passed on, so none reach the request from this builder.
        return new PostByteRequest(executor,url, tag, headers, content, mediaType,id).build();
    }
}
