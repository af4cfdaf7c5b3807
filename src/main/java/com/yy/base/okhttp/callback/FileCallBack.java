/*
 * Streams a response body into a file on OkHttp's thread and returns that file as the parsed
 * result for onResponse.
 */
package com.yy.base.okhttp.callback;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Saves the response body as destFileDir/destFileName and returns that file.
 */
public abstract class FileCallBack extends Callback<File> {
    private String destFileDir;
    private String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File parseNetworkResponse(Response response, int id) throws Exception {
        File dir = new File(destFileDir);
        // mkdirs returns false when the directory already exists, so isDirectory tells that case
        // apart from a real failure to create it.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("can not create dir " + destFileDir);
        }
        File file = new File(dir, destFileName);
        // try-with-resources closes the sink, flushing its buffer, even when the copy throws. An
        // existing file of the same name is overwritten.
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeAll(response.body().source());
        }
        return file;
    }
}
