/*
 * Posts a fixed string as the body with a given or default media type. The checks on content and
 * type run in the constructor, so a bad request fails at build time.
 */
package com.yy.base.okhttp.request;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostStringRequest extends OkHttpRequest {
    private static MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain;charset=utf-8");

    private String content;
    private MediaType mediaType;

    public PostStringRequest(OkHttpClient executor, String url, Object tag, Map<String, String> params, Map<String, String> headers, String content, MediaType mediaType, int id) {
        super(executor, url, tag, params, headers, id);
        this.content = content;
        this.mediaType = mediaType;
        // Null content is refused; an empty string is allowed and posts an empty body.
        if (this.content == null) {
            throw new IllegalArgumentException("the content can not be null !");
        }

        if (this.mediaType == null) {
            // The default is text/plain with UTF-8. If a given media type has no charset,
            // RequestBody.create encodes the string as UTF-8.
            this.mediaType = MEDIA_TYPE_PLAIN;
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
