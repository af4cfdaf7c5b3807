/*
 * Collects form params for a POST and passes them with the shared fields to PostFormRequest, which
 * encodes them as a urlencoded form body.
 */
package com.yy.base.okhttp.builder;

import com.yy.base.okhttp.request.PostFormRequest;
import com.yy.base.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * post表单, params go into a form body
 */
public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> implements HasParamsable
{

    public PostFormBuilder(OkHttpClient executor){
        super(executor);
    }

    @Override
    public RequestCall build()
    {
        return new PostFormRequest(executor,url, tag, params, headers,id).build();
    }

    @Override
    public PostFormBuilder params(Map<String, String> params)
    {
        this.params = params;
        return this;
    }

    @Override
    public PostFormBuilder addParams(String key, String val)
    {
        if (this.params == null)
        {
            // Made on first use as a LinkedHashMap, so fields keep the order they were added in. A
            // repeated key replaces the earlier value instead of sending both.
            params = new LinkedHashMap<>();
        }
        params.put(key, val);
        return this;
    }
}
