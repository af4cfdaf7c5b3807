package com.yy.base.okhttp.request;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * PUT, DELETE, HEAD and PATCH. A RequestBody wins over a String content, which goes as text/plain.
 */
public class OtherRequest extends OkHttpRequest {
    /**
     * Static and shared by every instance.
     */
    private static MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain;charset=utf-8");

    private RequestBody requestBody;
    private String method;
    private String content;

    public OtherRequest(OkHttpClient executor, RequestBody requestBody, String content, String method, String url, Object tag, Map<String, String> params, Map<String, String> headers, int id) {
        super(executor, url, tag, params, headers, id);
        this.requestBody = requestBody;
        this.method = method;
        this.content = content;
    }

    @Override
    protected RequestBody buildRequestBody() {
        // An explicit RequestBody wins even when content is set. An empty string still gives a
        // zero-length body, not a null one.
        if (requestBody == null && content != null) {
            return RequestBody.create(MEDIA_TYPE_PLAIN, content);
        }
        return requestBody;
    }

    /**
     * OkHttp refuses a PUT or PATCH without a body and a HEAD with one; DELETE takes either.
     */
    @Override
    protected Request.Builder buildRequest(RequestBody requestBody) {
        // When method and body do not fit, this throws from generateRequest, not from build.
        return builder.method(method, requestBody);
    }
}
