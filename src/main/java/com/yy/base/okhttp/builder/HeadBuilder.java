package com.yy.base.okhttp.builder;

import com.yy.base.okhttp.request.OtherRequest;
import com.yy.base.okhttp.request.RequestCall;

import okhttp3.OkHttpClient;

/**
 * head请求
 */
public class HeadBuilder extends GetBuilder
{

    public HeadBuilder(OkHttpClient executor){
        super(executor);
    }

    @Override
    public RequestCall build()
    {
        // HEAD carries no body, so the request body and content fields are passed as null; params
        // go into the URL's query as in GetBuilder, and headers come from GetBuilder.
        return new OtherRequest(executor,null, null, "HEAD", params == null ? url : appendParams(url, params), tag, params, headers, id).build();
    }

}
