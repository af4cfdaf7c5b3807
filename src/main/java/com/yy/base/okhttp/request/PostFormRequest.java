/*
 * Turns the params into a urlencoded form and posts it to the URL the base class set up.
 */
package com.yy.base.okhttp.request;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFormRequest extends OkHttpRequest {

    public PostFormRequest(OkHttpClient executor, String url, Object tag, Map<String, String> params, Map<String, String> headers, int id) {
        super(executor, url, tag, params, headers, id);
    }

    /**
     * The params become a urlencoded form; no params give an empty form.
     */
    @Override
    protected RequestBody buildRequestBody() {
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries follow the map's iteration order, which for the builders' LinkedHashMap
                // is insertion order. FormBody.Builder percent-encodes each name and value.
                formBuilder.add(entry.getKey(), entry.getValue());
            }
        }
        return formBuilder.build();
    }

    @Override
    protected Request.Builder buildRequest(RequestBody requestBody) {
        // post sets POST on the builder that generateRequest just made, so the URL, tag and
        // headers set there are kept.
        return builder.post(requestBody);
    }
}
