// A small working stand-in for the outside logging library's LogOptions, written for this project.
package com.yy.hago.xlog;

/**
 * Log levels; a larger level prints fewer lines.
 */
public class LogOptions {
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_ERROR = 4;
}
