package com.yy.base.okhttp.builder;

import com.yy.base.okhttp.request.GetRequest;
import com.yy.base.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * get请求, params go into the URL's query
 */
public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> implements HasParamsable
{

    public GetBuilder(OkHttpClient executor){
        super(executor);
    }

    @Override
    public RequestCall build()
    {
        if (params != null)
        {
            // The params are folded into url here, so GetRequest gets a URL that already carries
            // them.
            url = appendParams(url, params);
        }

        return new GetRequest(executor,url, tag, params, headers,id).build();
    }

    /**
     * Adds each param to the query, encoded. A URL that does not parse is returned as given and
     * is refused when the request is built.
     */
    protected String appendParams(String url, Map<String, String> params)
    {
        // HttpUrl.parse gives null for anything that is not an absolute http or https URL.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null || params.isEmpty())
        {
            return url;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            // Key and value are percent-encoded and added in the map's iteration order, so a
            // LinkedHashMap keeps insertion order.
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    @Override
    public GetBuilder params(Map<String, String> params)
    {
        // Replaces any params added before. The map is kept as given, so later changes to it show
        // up in the request.
        this.params = params;
        return this;
    }

    @Override
    public GetBuilder addParams(String key, String val)
    {
        if (this.params == null)
        {
            // Created lazily in insertion order. A repeated key keeps its first position and the
            // last value.
            params = new LinkedHashMap<>();
        }
        params.put(key, val);
        return this;
    }
}
