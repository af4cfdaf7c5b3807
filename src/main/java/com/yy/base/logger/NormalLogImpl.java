package com.yy.base.logger;

import android.util.Log;

import com.yy.hago.xlog.KLogUtils;
import com.yy.hago.xlog.LogOptions;

import java.util.ArrayDeque;

/**
 * Writes through KLogUtils once it is initialised. Lines logged before that are kept in memory
 * (the oldest dropped past the limit) and written out by flushCacheLogs().
 */
public class NormalLogImpl implements ILog {
    /**
     * mCache is also the lock for both log() and flushCacheLogs().
     */
    private final ArrayDeque<Line> mCache = new ArrayDeque<>();
    private final int mMaxCachedLines;

    public NormalLogImpl() {
        // Up to 2000 lines are kept before KLog is initialised.
        this(2000);
    }

    protected NormalLogImpl(int maxCachedLines) {
        mMaxCachedLines = maxCachedLines;
    }

    /**
     * True while KLog is not initialised, so lines go to the memory cache.
     */
    public static boolean isNeedCacheLog() {
        return !KLogUtils.isInitialized();
    }

    /**
     * Whether a new line is kept in memory instead of written at once.
     */
    protected boolean keepsLines() {
        return isNeedCacheLog();
    }

    @Override
    public void verbose(Object tag, String format, Object... args) {
        log(LogOptions.LEVEL_VERBOSE, tag, ILog.format(format, args));
    }

    @Override
    public void debug(Object tag, String format, Object... args) {
        log(LogOptions.LEVEL_DEBUG, tag, ILog.format(format, args));
    }

    @Override
    public void info(Object tag, String format, Object... args) {
        log(LogOptions.LEVEL_INFO, tag, ILog.format(format, args));
    }

    @Override
    public void warn(Object tag, String format, Object... args) {
        log(LogOptions.LEVEL_WARN, tag, ILog.format(format, args));
    }

    @Override
    public void error(Object tag, String format, Object... args) {
        log(LogOptions.LEVEL_ERROR, tag, ILog.format(format, args));
    }

    @Override
    public void error(Object tag, String format, Throwable t, Object... args) {
        log(LogOptions.LEVEL_ERROR, tag, ILog.format(format, args) + "\n" + Log.getStackTraceString(t));
    }

    @Override
    public void error(Object tag, Throwable t) {
        log(LogOptions.LEVEL_ERROR, tag, Log.getStackTraceString(t));
    }

    @Override
    public void trace(Object tag, String msg) {
        log(LogOptions.LEVEL_INFO, tag, msg);
    }

    /**
     * Writes the cached lines through KLogUtils; they stay cached while KLog is not initialised.
     */
    @Override
    public void flushCacheLogs() {
        // Monitors are reentrant, so log() can call this while already holding mCache.
        synchronized (mCache) {
            // Checked again inside the lock, because KLog may not be ready yet.
            if (isNeedCacheLog()) {
                return;
            }
            Line line;
            while ((line = mCache.poll()) != null) {
                // Each line keeps the time it was logged, not the flush time.
                KLogUtils.write(line.level, line.tag, line.msg, line.time);
            }
        }
    }

    private void log(int level, Object tag, String msg) {
        // The time is taken before locking, so a cached line records when it was logged.
        long time = System.currentTimeMillis();
        synchronized (mCache) {
            if (keepsLines()) {
                // At the limit the oldest goes: with 2000 lines cached, the 2001st drops the
                // first.
                if (mCache.size() >= mMaxCachedLines) {
                    mCache.poll();
                }
                // The tag is turned into its name now, so the Line holds no reference to the tag
                // object.
                mCache.add(new Line(level, ILog.tagName(tag), msg, time));
                return;
            }
            // Earlier cached lines go first, so the file stays in order.
            flushCacheLogs();
        }
        // Written outside the lock, so lines from two threads may reach the file in either order.
        KLogUtils.write(level, ILog.tagName(tag), msg, time);
    }

    private static class Line {
        final int level;
        final String tag;
        final String msg;
        final long time;

        Line(int level, String tag, String msg, long time) {
            this.level = level;
            this.tag = tag;
            this.msg = msg;
            this.time = time;
        }
    }
}
