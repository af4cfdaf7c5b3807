package com.yy.base.logger.perf;

import com.yy.base.logger.MLog;

/**
 * Logs performance actions (such as view creation) with their time.
 */
public class PerfActionLog {
    private static final String TAG = "PerfActionLog";

    public static void add(String action) {
        // Wall-clock time in ms. The action is a %s argument, so a '%' in it prints as is.
        MLog.info(TAG, "%s at %d", action, System.currentTimeMillis());
    }
}
