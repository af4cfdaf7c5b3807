package com.yy.base.memoryrecycle.views

/**
 * Decides whether a caught crash is handled (true) or must be rethrown (false).
 */
interface ICrashHandler {
    fun handle(): Boolean
}
