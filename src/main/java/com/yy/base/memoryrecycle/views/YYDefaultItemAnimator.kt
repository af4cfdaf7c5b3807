/*
 * Wraps RecyclerView's default item animator so that a failure while starting pending animations
 * is logged to both loggers with the fromSource label. The exception is then swallowed when an
 * attached ICrashHandler's handle() returns true, and rethrown otherwise.
 */
package com.yy.base.memoryrecycle.views

import android.util.Log

import androidx.recyclerview.widget.DefaultItemAnimator

import com.yy.base.logger.MLog

/**
 * 防止"java.lang.IndexOutOfBoundsException: Inconsistency detected."崩溃 更精准的查找问题
 * @param fromSource 来源 eg:行info名
 */
class YYDefaultItemAnimator(val fromSource: String?) : DefaultItemAnimator() {

    /**
     * Optional; while it is null every caught exception is rethrown after logging.
     */
    var mCrashHandler: ICrashHandler? = null


    override fun runPendingAnimations() {
        try {
            super.runPendingAnimations()
        } catch (e: Exception) {
            val tag = "DefaultItemAnimator"
            MLog.error(tag, "$fromSource runPendingAnimations", e)
            Log.e(tag, "$fromSource runPendingAnimations", e)
            mCrashHandler?.run {
                if (handle()) {
                    MLog.error(tag, "runPendingAnimations crash has handle!!!")
                } else {
                    throw e
                }
            } ?: run {
                throw e
            }
        }
    }
}
