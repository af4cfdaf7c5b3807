package com.yy.base.logger.memorycachelog;

import android.util.Log;

import com.yy.base.logger.ILog;
import com.yy.hago.xlog.KLogUtils;
import com.yy.hago.xlog.LogOptions;

import java.util.ArrayDeque;

/**
 * Keeps every line in memory (the oldest dropped past MAX_LINES) until flushCacheLogs() writes
 * them through KLogUtils, which must be initialised by then; until it is, the lines stay here.
 */
public class MemoryCacheLogImpl implements ILog {
    private static final int MAX_LINES = 5000;

    private final ArrayDeque<Line> mLines = new ArrayDeque<>();

    @Override
    public void verbose(Object tag, String format, Object... args) {
        add(LogOptions.LEVEL_VERBOSE, tag, ILog.format(format, args));
    }

    @Override
    public void debug(Object tag, String format, Object... args) {
        add(LogOptions.LEVEL_DEBUG, tag, ILog.format(format, args));
    }

    @Override
    public void info(Object tag, String format, Object... args) {
        add(LogOptions.LEVEL_INFO, tag, ILog.format(format, args));
    }

    @Override
    public void warn(Object tag, String format, Object... args) {
        add(LogOptions.LEVEL_WARN, tag, ILog.format(format, args));
    }

    @Override
    public void error(Object tag, String format, Object... args) {
        add(LogOptions.LEVEL_ERROR, tag, ILog.format(format, args));
    }

    @Override
    public void error(Object tag, String format, Throwable t, Object... args) {
        add(LogOptions.LEVEL_ERROR, tag, ILog.format(format, args) + "\n" + Log.getStackTraceString(t));
    }

    @Override
    public void error(Object tag, Throwable t) {
        add(LogOptions.LEVEL_ERROR, tag, Log.getStackTraceString(t));
    }

    @Override
    public void trace(Object tag, String msg) {
        add(LogOptions.LEVEL_INFO, tag, msg);
    }

    @Override
    public void flushCacheLogs() {
        synchronized (mLines) {
            if (!KLogUtils.isInitialized()) {
                return;
            }
            Line line;
            while ((line = mLines.poll()) != null) {
                KLogUtils.write(line.level, line.tag, line.msg, line.time);
            }
        }
    }

    private void add(int level, Object tag, String msg) {
        Line line = new Line(level, ILog.tagName(tag), msg, System.currentTimeMillis());
        synchronized (mLines) {
            if (mLines.size() >= MAX_LINES) {
                mLines.poll();
            }
            mLines.add(line);
        }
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
