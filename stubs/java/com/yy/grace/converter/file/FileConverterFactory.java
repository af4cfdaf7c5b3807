// A small working stand-in for the outside Grace networking library, written for this project.
package com.yy.grace.converter.file;

import com.yy.grace.Callback;
import com.yy.grace.Converter;
import com.yy.grace.Request;
import com.yy.grace.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.concurrent.CancellationException;

/** Makes File bodies: the body is written to the request's filePath. */
public class FileConverterFactory implements Converter.Factory {

    @Override
    public Converter get(Type type) {
        return type == File.class ? FileConverterFactory::save : null;
    }

    /**
     * Reports progress to a FileCallback and stops when it is cancelled; a download that does not
     * finish leaves no file.
     */
    private static File save(Request<?> request, ResponseBody body, Callback<?> callback) throws IOException {
        FileCallback<?> fileCallback = callback instanceof FileCallback ? (FileCallback<?>) callback : null;
        File file = new File(request.getFilePath());
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        long total = body.contentLength();
        long current = 0;
        boolean done = false;
        try (OutputStream out = new FileOutputStream(file)) {
            InputStream in = body.byteStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (fileCallback != null && fileCallback.isCancel()) {
                    throw new CancellationException("Download cancelled: " + file);
                }
                out.write(buffer, 0, n);
                current += n;
                if (fileCallback != null) {
                    fileCallback.onProgress(current, total);
                }
            }
            done = true;
        } finally {
            if (!done) {
                file.delete();
            }
        }
        return file;
    }
}
