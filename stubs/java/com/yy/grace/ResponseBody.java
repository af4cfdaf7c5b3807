// A small working stand-in for the outside Grace networking library, written for this project.
package com.yy.grace;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/** The raw body of a response, read once. */
public final class ResponseBody implements Closeable {
    private final okhttp3.ResponseBody mBody;

    ResponseBody(okhttp3.ResponseBody body) {
        mBody = body;
    }

    /** The length in bytes, -1 when unknown. */
    public long contentLength() {
        return mBody.contentLength();
    }

    public InputStream byteStream() {
        return mBody.byteStream();
    }

    /** Reads the whole body as text (in its declared charset, else UTF-8) and closes it. */
    public String string() throws IOException {
        return mBody.string();
    }

    @Override
    public void close() {
        mBody.close();
    }
}
