// A small working stand-in for the outside logging library's LogLevel, written for this project.
package tv.athena.klog.api

/**
 * Log levels on the same scale as com.yy.hago.xlog.LogOptions.
 */
object LogLevel {
    val LEVEL_VERBOSE = 0
}
