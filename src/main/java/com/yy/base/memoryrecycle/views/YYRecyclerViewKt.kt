package com.yy.base.memoryrecycle.views

import androidx.recyclerview.widget.RecyclerView

import com.yy.base.logger.MLog
import com.yy.base.taskexecutor.YYTaskExecutor

fun RecyclerView.Adapter<*>.notifyDataSetChangedSafe(rv: RecyclerView?) {
    executeSafe(rv, object : NameTask("notifyDataSetChangedSafe") {
        override fun run() {
            this@notifyDataSetChangedSafe.notifyDataSetChanged()
        }
    })
}

fun RecyclerView.Adapter<*>.notifyItemChangedSafe(rv: RecyclerView?, p: Int) {
    // The name carries the position, so a deferred call can be matched to its arguments in the
    // log.
    executeSafe(rv, object : NameTask("notifyItemChangedSafe p:$p") {
        override fun run() {
            this@notifyItemChangedSafe.notifyItemChanged(p)
        }
    })
}

fun RecyclerView.Adapter<*>.notifyItemRangeChangedSafe(rv: RecyclerView?, p: Int, p1: Int) {
    executeSafe(rv, object : NameTask("notifyItemRangeChangedSafe p:$p, p1:$p1") {
        override fun run() {
            this@notifyItemRangeChangedSafe.notifyItemRangeChanged(p, p1)
        }
    })
}

fun RecyclerView.Adapter<*>.notifyItemRangeInsertedSafe(rv: RecyclerView?, p: Int, p1: Int) {
    executeSafe(rv, object : NameTask("notifyItemRangeInsertedSafe p:$p, p1:$p1") {
        override fun run() {
            this@notifyItemRangeInsertedSafe.notifyItemRangeInserted(p, p1)
        }
    })
}

fun RecyclerView.Adapter<*>.notifyItemInsertedSafe(rv: RecyclerView?, p: Int) {
    executeSafe(rv, object : NameTask("notifyItemInsertedSafe p:$p") {
        override fun run() {
            this@notifyItemInsertedSafe.notifyItemInserted(p)
        }
    })
}

fun RecyclerView.Adapter<*>.notifyItemRemovedSafe(rv: RecyclerView?, p: Int) {
    executeSafe(rv, object : NameTask("notifyItemRemovedSafe p:$p") {
        override fun run() {
            this@notifyItemRemovedSafe.notifyItemRemoved(p)
        }
    })
}

fun RecyclerView.Adapter<*>.notifyItemRangeRemovedSafe(rv: RecyclerView?, p: Int, p1: Int) {
    executeSafe(rv, object : NameTask("notifyItemRangeRemovedSafe p:$p, p1:$p1") {
        override fun run() {
            this@notifyItemRangeRemovedSafe.notifyItemRangeRemoved(p, p1)
        }
    })
}

/**
 * A null rv is treated as not computing layout, so the notification runs immediately.
 */
private fun executeSafe(rv: RecyclerView?, runnable: NameTask) {
    // Notifying while a layout is being computed is rejected by RecyclerView, so the task is
    // posted to the main thread to run after the current pass.
    if (rv?.isComputingLayout == true) {
        MLog.error("lyyRv", "isComputingLayout!!! " + runnable.name)
        // A posted task is logged by name so the deferred call and its positions can be traced.
        YYTaskExecutor.postToMainThread(runnable)
    } else {
        runnable.run()
    }
}
