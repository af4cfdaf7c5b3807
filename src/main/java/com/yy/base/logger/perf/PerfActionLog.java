package com.yy.base.logger.perf;

import com.yy.base.logger.MLog;

import java.util.ArrayDeque;

/**
 * Records performance actions (such as view creation) with their time and logs each one.
 */
public class PerfActionLog {
    private static final String TAG = "PerfActionLog";
    private static final int MAX_ACTIONS = 500;

    private static final ArrayDeque<String> sActions = new ArrayDeque<>();

    public static void add(String action) {
        long time = System.currentTimeMillis();
        synchronized (sActions) {
            if (sActions.size() >= MAX_ACTIONS) {
                sActions.poll();
            }
            sActions.add(time + " " + action);
        }
        MLog.info(TAG, "%s at %d", action, time);
    }
}
