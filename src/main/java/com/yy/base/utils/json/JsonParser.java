package com.yy.base.utils.json;

import com.google.gson.Gson;

public class JsonParser {
    /**
     * One instance, so type adapters are built once and reused.
     */
    private static final Gson sGson = new Gson();

    /** The one shared Gson instance (Gson is thread-safe). */
    public static Gson getGson() {
        return sGson;
    }
}
