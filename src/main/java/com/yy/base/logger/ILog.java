package com.yy.base.logger;

import java.util.IllegalFormatException;

/**
 * What MLog writes through: NormalLogImpl or MemoryCacheLogImpl.
 */
public interface ILog {

    void verbose(Object tag, String format, Object... args);

    void debug(Object tag, String format, Object... args);

    void info(Object tag, String format, Object... args);

    void warn(Object tag, String format, Object... args);

    void error(Object tag, String format, Object... args);

    void error(Object tag, String format, Throwable t, Object... args);

    void error(Object tag, Throwable t);

    void trace(Object tag, String msg);

    /**
     * Writes out the lines kept in memory.
     */
    void flushCacheLogs();

    /**
     * A String tag as it is, any other tag by its class's simple name.
     */
    static String tagName(Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        }
        // A null tag logs as "null" rather than throwing.
        return tag == null ? "null" : tag.getClass().getSimpleName();
    }

    /**
     * Applies the format only when there are arguments; a format that fails is returned as given
     * (callers pass URLs and other text holding '%').
     */
    static String format(String format, Object... args) {
        // With no arguments, "100%" is returned untouched.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            // String.format uses the default locale. Example: format("rate %d%", 5) fails on the
            // trailing '%' and returns "rate %d%".
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }
}
