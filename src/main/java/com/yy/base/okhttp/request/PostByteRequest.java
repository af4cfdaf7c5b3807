/*
 * Builds a POST request whose body is a raw byte array. The content is required: the constructor
 * throws if it is null. A null media type falls back to "application/proto", so buildRequestBody
 * always has a type to hand to RequestBody.create. No query parameters are passed to the base
 * class.
 */
package com.yy.base.okhttp.request;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostByteRequest extends OkHttpRequest {
    private static MediaType MEDIA_TYPE_PB = MediaType.parse("application/proto");

    private byte[] content;
    private MediaType mediaType;

    public PostByteRequest(OkHttpClient executor, String url, Object tag, Map<String, String> headers, byte[] content, MediaType mediaType, int id) {
        super(executor, url, tag, null, headers, id);
        this.content = content;
        this.mediaType = mediaType;
        // Checks after the fields are assigned, so a null array still fails before the object can
        // be used.
        if(this.content == null){
            throw new IllegalArgumentException("the content can not be null !");
        }

        if(this.mediaType == null) {
            this.mediaType = MEDIA_TYPE_PB;
        }
    }

    @Override
    protected RequestBody buildRequestBody() {
        return RequestBody.create(mediaType, content);
    }

    @Override
    protected Request.Builder buildRequest(RequestBody requestBody) {
        return builder.post(requestBody);
    }
}
