// A small working stand-in for the outside Grace networking library, written for this project.
package com.yy.grace;

import java.io.IOException;
import java.lang.reflect.Type;

/** Turns a response body into the type a request asks for; runs off the main thread. */
public interface Converter {
    /** The callback is the one given to enqueue, or null for execute. */
    Object convert(Request<?> request, ResponseBody body, Callback<?> callback) throws IOException;

    interface Factory {
        /** The converter for this type, or null when this factory does not make it. */
        Converter get(Type type);
    }
}
