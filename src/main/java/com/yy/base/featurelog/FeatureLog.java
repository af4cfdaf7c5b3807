package com.yy.base.featurelog;

import com.yy.base.logger.MLog;

/**
 * Feature logs, written through MLog at the named level. The message is never used as a format.
 */
public class FeatureLog {

    /**
     * Tag and message reach MLog unchanged, with no format arguments.
     */
    public static void d(String tag, String msg) {
        MLog.debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        MLog.info(tag, msg);
    }

    public static void e(String tag, String msg) {
        MLog.error(tag, msg);
    }
}
