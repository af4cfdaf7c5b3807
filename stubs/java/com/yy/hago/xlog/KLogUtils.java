// A small working stand-in for the outside logging library's KLogUtils, written for this project.
package com.yy.hago.xlog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the lines it is given to android.util.Log and, once initialised, to one
 * file per process and day in the log folder.
 */
public class KLogUtils {
    private static final String LEVELS = "VDIWE";

    private static volatile int sLevel = LogOptions.LEVEL_INFO;
    private static volatile boolean sInitialized = false;
    private static boolean sFlushEachLine;
    private static Writer sWriter;
    private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Opens the log file; later calls do nothing. A debuggable app has every line flushed at once.
     */
    public static synchronized void init(Context context, String pkg, String process, boolean debuggable, String logDir) {
        if (sInitialized) {
            return;
        }
        sFlushEachLine = debuggable;
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File file = new File(logDir, String.valueOf(process).replace(':', '_') + "_" + day + ".log");
        try {
            file.getParentFile().mkdirs();
            sWriter = new FileWriter(file, true);
            sWriter.write("==== " + sTimeFormat.format(new Date()) + " " + pkg + " " + process + " ====\n");
        } catch (IOException e) {
            // Lines still reach android.util.Log.
            Log.w("KLogUtils", "cannot open " + file, e);
        }
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static int getLogCurLevel() {
        return sLevel;
    }

    public static void updateLogLevel(int level) {
        sLevel = level;
    }

    /**
     * Writes one line stamped with the given time. The caller (MLog) has already applied the level,
     * which debuggable builds bypass, so it is not checked again here.
     */
    public static synchronized void write(int level, String tag, String msg, long timeMillis) {
        // LogOptions levels 0..4 map onto Log.VERBOSE..Log.ERROR.
        Log.println(Log.VERBOSE + level, tag, msg);
        if (sWriter != null) {
            try {
                sWriter.write(sTimeFormat.format(new Date(timeMillis)) + " " + LEVELS.charAt(level) + "/" + tag + ": " + msg + "\n");
                if (sFlushEachLine) {
                    sWriter.flush();
                }
            } catch (IOException ignored) {
                // Lost file line; it is already in android.util.Log.
            }
        }
    }

    public static synchronized void flush() {
        if (sWriter != null) {
            try {
                sWriter.flush();
            } catch (IOException ignored) {
            }
        }
    }
}
