/*
 * Collects a file, its media type and optional params on top of the shared OkHttpRequestBuilder
 * fields; build passes these, with the client, URL, tag, headers and id, to PostFileRequest to
 * produce a RequestCall.
 */
package com.yy.base.okhttp.builder;

import com.yy.base.okhttp.request.PostFileRequest;
import com.yy.base.okhttp.request.RequestCall;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * 上传文件
 */
public class PostFileBuilder extends OkHttpRequestBuilder<PostFileBuilder>
{
    private File file;
    private MediaType mediaType;

    public PostFileBuilder(OkHttpClient executor){
        super(executor);
    }


    public OkHttpRequestBuilder file(File file)
    {
        this.file = file;
        return this;
    }

    public PostFileBuilder mediaType(String type){
        // MediaType.parse returns null for a string it cannot parse, so a bad type leaves
        // mediaType null instead of throwing.
        mediaType = MediaType.parse(type);
        return this;
    }

    public PostFileBuilder params(Map<String, String> params)
    {
        this.params = params;
        return this;
    }



    @Override
    public RequestCall build()
    {
        return new PostFileRequest(executor,url, tag, params, headers,file,mediaType,id).build();
    }
}
