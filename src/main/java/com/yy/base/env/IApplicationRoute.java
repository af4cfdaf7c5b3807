package com.yy.base.env;

import android.app.Application;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The Application callbacks that the real Application forwards to the library.
 */
public interface IApplicationRoute {

    void onCreate(Application application);

    void onLowMemory(Application application);

    /**
     * level is one of the ComponentCallbacks2 TRIM_MEMORY_* values.
     */
    void onTrimMemory(Application application, int level);

    /**
     * The current process name from /proc/self/cmdline (up to its first NUL), or null when it
     * cannot be read.
     */
    static String getProcessNameFromProc(Context context) {
        // try-with-resources closes the stream on every return path.
        try (InputStream in = new BufferedInputStream(new FileInputStream("/proc/self/cmdline"))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            // read() gives 0 at the NUL that ends the name and -1 at the end of the file
            while ((b = in.read()) > 0) {
                out.write(b);
            }
            // An empty file or a leading NUL gives "" here, not null.
            return out.toString("UTF-8").trim();
        } catch (IOException e) {
            return null;
        }
    }
}
