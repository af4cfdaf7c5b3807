// A small working stand-in for the outside Grace networking library, written for this project.
package com.yy.grace.converter.gson;

import com.google.gson.Gson;
import com.yy.grace.Converter;

import java.lang.reflect.Type;

/** Makes any type from a JSON body. */
public class GsonBodyConverterFactory implements Converter.Factory {
    private final Gson mGson;

    public GsonBodyConverterFactory(Gson gson) {
        mGson = gson;
    }

    @Override
    public Converter get(Type type) {
        return (request, body, callback) -> mGson.fromJson(body.string(), type);
    }
}
