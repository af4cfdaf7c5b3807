/*
 * Static logging facade: each level method first drops messages below the current KLogUtils level,
 * then sends the rest to either a memory-cache logger or the normal logger, chosen on every call
 * by isNeedMemoryCacheLog. Debug builds bypass the level check for debug, info, warn and error,
 * though not for verbose, and write plain error calls as warnings. updateLogLevel keeps the level
 * within a range that depends on the build type, and loge writes long messages straight to
 * Android's Log in chunks.
 */
package com.yy.base.logger;

import android.util.Log;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.memorycachelog.MemoryCacheLogImpl;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.SystemUtils;
import com.yy.hago.xlog.KLogUtils;
import com.yy.hago.xlog.LogOptions;

public class MLog {

    private static NormalLogImpl sNormalLog = new NormalLogImpl();

    private static MemoryCacheLogImpl sMemoryCacheLog = new MemoryCacheLogImpl();

    /**
     * -1 means not yet read; once SettingFlags is initialized it is set to 1 or 0 and never read
     * again.
     */
    private static volatile int sNeedMemoryLogSwitch = -1;

    static boolean isNeedMemoryCacheLog() {
        // Returns false whenever the env setting is shown, and also until SettingFlags is
        // initialized, since the switch stays -1 until then.
        if (SystemUtils.isShowEnvSetting()) {
            return false;
        }

        if (sNeedMemoryLogSwitch == -1 && SettingFlags.hasInited()) {
            sNeedMemoryLogSwitch = SettingFlags.getBoolean("open_memory_log", false) ? 1 : 0;
        }

        return RuntimeContext.sIsMainProcess && sNeedMemoryLogSwitch == 1;
    }

    public static void verbose(final Object tag, String format, Object... args) {
        // Unlike the other levels, verbose is filtered by level in debug builds too.
        if (KLogUtils.getLogCurLevel() > LogOptions.LEVEL_VERBOSE) {
            return;
        }
        (isNeedMemoryCacheLog() ? sMemoryCacheLog : sNormalLog).verbose(tag, format, args);
    }

    public static boolean isLogLevelBlowInfo() {
        // Higher levels print less, so true means info messages pass the level filter.
        return getLogLevel() <= LogOptions.LEVEL_INFO;
    }

    public static void infoIfDebug(final Object tag, String format, Object... args) {
        if (RuntimeContext.sIsDebuggable) {
            info(tag, format, args);
        }
    }

    public static void debug(final Object tag, String format, Object... args) {
        if (!RuntimeContext.sIsDebuggable && KLogUtils.getLogCurLevel() > LogOptions.LEVEL_DEBUG) {
            return;
        }
        (isNeedMemoryCacheLog() ? sMemoryCacheLog : sNormalLog).debug(tag, format, args);
    }

    public static void info(final Object tag, String format, Object... args) {
        if (!RuntimeContext.sIsDebuggable && KLogUtils.getLogCurLevel() > LogOptions.LEVEL_INFO) {
            return;
        }
        (isNeedMemoryCacheLog() ? sMemoryCacheLog : sNormalLog).info(tag, format, args);
    }

    public static void warn(final Object tag, String format, Object... args) {
        if (!RuntimeContext.sIsDebuggable && KLogUtils.getLogCurLevel() > LogOptions.LEVEL_WARN) {
            return;
        }
        (isNeedMemoryCacheLog() ? sMemoryCacheLog : sNormalLog).warn(tag, format, args);
    }

    public static void error(final Object tag, String format, Object... args) {
        if (!RuntimeContext.sIsDebuggable && KLogUtils.getLogCurLevel() > LogOptions.LEVEL_ERROR) {
            return;
        }
        //debug环境下error作为warn级别打印
        if (RuntimeContext.sIsDebuggable) {
            (isNeedMemoryCacheLog() ? sMemoryCacheLog : sNormalLog).warn(tag, format, args);
        } else {
            (isNeedMemoryCacheLog() ? sMemoryCacheLog : sNormalLog).error(tag, format, args);
        }
    }

    public static void error(final Object tag, String format, Throwable t, Object... args) {
        if (!RuntimeContext.sIsDebuggable && KLogUtils.getLogCurLevel() > LogOptions.LEVEL_ERROR) {
            return;
        }
        (isNeedMemoryCacheLog() ? sMemoryCacheLog : sNormalLog).error(tag, format, t, args);
    }

    /**
     * No level check: this overload and trace always reach a logger.
     */
    public static void error(final Object tag, Throwable e) {
        (isNeedMemoryCacheLog() ? sMemoryCacheLog : sNormalLog).error(tag, e);
    }

    public static void trace(final Object tag, String msg) {
        (isNeedMemoryCacheLog() ? sMemoryCacheLog : sNormalLog).trace(tag, msg);
    }

    @Deprecated
    public static void flush() {
        KLogUtils.flush();
    }

    @Deprecated
    public static void close() {
    }

    public static void updateLogLevel(int level) {
        // Debug builds accept only VERBOSE up to DEBUG and release builds only INFO and above; for
        // example a release build ignores a request for DEBUG and keeps its current level.
        if (level < LogOptions.LEVEL_VERBOSE) {
            return;
        }
        if (RuntimeContext.sIsDebuggable && level > LogOptions.LEVEL_DEBUG) {
            return;
        }
        if (!RuntimeContext.sIsDebuggable && level < LogOptions.LEVEL_INFO) {
            return;
        }
        KLogUtils.updateLogLevel(level);
        // Logs the level read back from KLogUtils, not the requested one.
        info("MLog", " update level:%d", getLogLevel());
    }

    public static int getLogLevel() {
        return KLogUtils.getLogCurLevel();
    }

    //level越大，表示打印的日志越少
    public static boolean isLogLevelAboveDebug() {
        return getLogLevel() > LogOptions.LEVEL_DEBUG;
    }

    @Deprecated
    public static boolean isLogLevelAboveVerbose() {
        return getLogLevel() > LogOptions.LEVEL_VERBOSE;
    }

    public static void processSilentException(Throwable t) {
        // A single-space tag is used when the caller supplies none.
        error(" ", t);
    }

    public static void processSilentException(Object tag, Throwable t) {
        error(tag, t);
    }

    @Deprecated
    public static boolean isIsInitialized() {
        return KLogUtils.isInitialized();
    }

    /**
     * Synchronized so overlapping flush calls do not run at the same time.
     */
    private static synchronized void flushCacheLogs() {
        (isNeedMemoryCacheLog() ? sMemoryCacheLog : sNormalLog).flushCacheLogs();
    }


    public static void handleStartupFiveSecond() {
        // The flush is handed to YYTaskExecutor rather than run by the caller.
        YYTaskExecutor.execute(() -> {
            flushCacheLogs();
        });
    }

    public static boolean isNeedCacheLog() {
        // Cache logging is reported only for the normal logger; with the memory-cache logger
        // active this is always false.
        if (!isNeedMemoryCacheLog()) {
            return NormalLogImpl.isNeedCacheLog();
        }
        return false;
    }

    public static int getVerboseLevel() {
        return tv.athena.klog.api.LogLevel.INSTANCE.getLEVEL_VERBOSE();
    }

    public static void loge(String TAG, String msg) { //信息太长,分段打印
        //因为String的length是字符数量不是字节数量,
        //  按3*1024字符分段打印
        if (TAG == null || TAG.length() == 0
                || msg == null || msg.length() == 0) return;

        // A 7000-character message prints as two 3072-character segments and then the remaining
        // 856, each prefixed with dashes; a message of 3072 or fewer characters prints once,
        // unprefixed.
        int segmentSize = 3 * 1024;
        long length = msg.length();
        if (length <= segmentSize) {// 长度小于等于限制直接打印
            Log.e(TAG, msg);
        } else {
            while (msg.length() > segmentSize) {// 循环分段打印日志
                String logContent = msg.substring(0, segmentSize);
                msg = msg.substring(segmentSize);
                Log.e(TAG, "-------------------" + logContent);
            }
            Log.e(TAG, "-------------------" + msg);// 打印剩余日志
        }
    }
}
