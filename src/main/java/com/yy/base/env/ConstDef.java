package com.yy.base.env;

import com.yy.base.BuildConfig;

/**
 * Constants fixed when the library is built.
 */
public class ConstDef {
    /** Folder (under the app's files folder) that holds the log files. */
    public static final String LOG_DIR = "logs";
    /** Package name used when the real package or process name is not known yet. */
    public static final String DEFAULT_PACKAGE_NAME = BuildConfig.LIBRARY_PACKAGE_NAME;
}
