/*
 * Builds a POST whose whole body is one file, with a given or default media type; the file is read
 * when OkHttp writes the request.
 */
package com.yy.base.okhttp.request;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFileRequest extends OkHttpRequest {
    private static MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");

    private File file;
    private MediaType mediaType;

    public PostFileRequest(OkHttpClient executor, String url, Object tag, Map<String, String> params, Map<String, String> headers, File file, MediaType mediaType, int id) {
        super(executor, url, tag, params, headers, id);
        this.file = file;
        this.mediaType = mediaType;
        // A missing file is refused at construction, before any request or call is built.
        if (this.file == null) {
            throw new IllegalArgumentException("the file can not be null !");
        }

        // Without a media type, the body is sent as application/octet-stream.
        if (this.mediaType == null) {
            this.mediaType = MEDIA_TYPE_STREAM;
        }
    }

    /**
     * The file itself is the whole body; params are not sent.
     */
    @Override
    protected RequestBody buildRequestBody() {
        // A new body is made on each generateRequest, so every attempt reads the file from disk
        // again.
        return RequestBody.create(mediaType, file);
    }

    @Override
    protected Request.Builder buildRequest(RequestBody requestBody) {
        return builder.post(requestBody);
    }
}
