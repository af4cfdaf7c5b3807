/*
 * Logs websocket open successes and failures as single info lines, only while
 * SettingFlagBaseKeys.isWsMetricSwitchOn returns true. Nothing is stored or sent elsewhere.
 */
package com.yy.base.okhttp.websocket.ws;

import com.yy.base.logger.MLog;
import com.yy.base.utils.SettingFlagBaseKeys;

/**
 * Websocket connection statistics, logged in one line when the ws metric switch is on.
 */
public class WsStat {
    private static final String TAG = "WsStat";

    /**
     * connectTimes, time, pongCount, the first-connect flag and timestampId are logged exactly as
     * given, with no unit conversion.
     */
    public static void statWsOpenSucess(int connectTimes, long time, int pongCount, boolean isFirstConnect,
                                        long timestampId) {
        if (SettingFlagBaseKeys.isWsMetricSwitchOn()) {
            MLog.info(TAG, "open success connectTimes: %d, time: %d, pongCount: %d, firstConnect: %b, timestampId: %d",
                    connectTimes, time, pongCount, isFirstConnect, timestampId);
        }
    }

    /**
     * Logs the same figures as a success plus the open flag, the error message and the code, all
     * on one line. A null errorMsg prints as null.
     */
    public static void statWsFail(boolean open, boolean isFirstConnect, int connectTimes, long time, int pongCount,
                                  String errorMsg, int code, long timestampId) {
        if (SettingFlagBaseKeys.isWsMetricSwitchOn()) {
            MLog.info(TAG, "fail open: %b, firstConnect: %b, connectTimes: %d, time: %d, pongCount: %d, errorMsg: %s, code: %d, timestampId: %d",
                    open, isFirstConnect, connectTimes, time, pongCount, errorMsg, code, timestampId);
        }
    }
}
