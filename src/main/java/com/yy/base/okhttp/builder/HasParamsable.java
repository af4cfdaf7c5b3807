/*
 * Declares the two ways a builder takes query parameters: a whole map, or one key-value pair.
 */
package com.yy.base.okhttp.builder;

import java.util.Map;

/**
 * 查询参数builder
 */
public interface HasParamsable
{
    OkHttpRequestBuilder params(Map<String,String> params);
    OkHttpRequestBuilder addParams(String key,String val);
}
