// A small working stand-in for the outside Grace networking library, written for this project.
package com.yy.grace;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;

/**
 * A request whose body type T is read from the anonymous Builder subclass that made it, e.g.
 * {@code new Request.Builder<File>() {}}.
 */
public final class Request<T> {
    /** The business scene a request belongs to (see BizScenc). */
    public interface Group {
    }

    private final Type mType;
    private final String mMethod;
    private final String mUrl;
    private final String mFilePath;
    private final Group mGroup;
    private final Map<String, String> mHeaders;
    private final Map<String, String> mQueryParams;
    private final Map<String, String> mFormParams;

    private Request(Builder<T> builder) {
        mType = builder.mType;
        mMethod = builder.mMethod;
        mUrl = builder.mUrl;
        mFilePath = builder.mFilePath;
        mGroup = builder.mGroup;
        mHeaders = new LinkedHashMap<>(builder.mHeaders);
        mQueryParams = new LinkedHashMap<>(builder.mQueryParams);
        mFormParams = builder.mFormParams;
    }

    /** Where a File body is written. */
    public String getFilePath() {
        return mFilePath;
    }

    Type getType() {
        return mType;
    }

    Group getGroup() {
        return mGroup;
    }

    /** The request to send: query parameters added to the URL, form parameters as the body. */
    okhttp3.Request toNetworkRequest() {
        HttpUrl.Builder url = HttpUrl.get(mUrl).newBuilder();
        for (Map.Entry<String, String> e : mQueryParams.entrySet()) {
            url.addQueryParameter(e.getKey(), e.getValue());
        }
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url.build());
        for (Map.Entry<String, String> e : mHeaders.entrySet()) {
            builder.addHeader(e.getKey(), e.getValue());
        }
        FormBody form = null;
        if (mFormParams != null) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> e : mFormParams.entrySet()) {
                formBuilder.add(e.getKey(), e.getValue());
            }
            form = formBuilder.build();
        }
        return builder.method(mMethod, form).build();
    }

    public static class Builder<T> {
        private final Type mType;
        private String mMethod = "GET";
        private String mUrl;
        private String mFilePath;
        private Group mGroup;
        private final Map<String, String> mHeaders = new LinkedHashMap<>();
        private final Map<String, String> mQueryParams = new LinkedHashMap<>();
        private Map<String, String> mFormParams;

        /** Only through an anonymous subclass, which keeps T at runtime. */
        protected Builder() {
            mType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }

        public Builder<T> get() {
            return method("GET", null);
        }

        /** The params (when not null) are sent as a form body. */
        public Builder<T> method(String method, Map<String, String> params) {
            mMethod = method;
            mFormParams = params != null ? new LinkedHashMap<>(params) : null;
            return this;
        }

        public Builder<T> url(String url) {
            mUrl = url;
            return this;
        }

        /** Where a File body is written. */
        public Builder<T> filePath(String filePath) {
            mFilePath = filePath;
            return this;
        }

        public Builder<T> group(Group group) {
            mGroup = group;
            return this;
        }

        /** A null map adds nothing. */
        public Builder<T> addHeader(Map<String, String> headers) {
            if (headers != null) {
                mHeaders.putAll(headers);
            }
            return this;
        }

        public Builder<T> addQueryParam(Map<String, String> params) {
            mQueryParams.putAll(params);
            return this;
        }

        public Request<T> build() {
            return new Request<>(this);
        }
    }
}
