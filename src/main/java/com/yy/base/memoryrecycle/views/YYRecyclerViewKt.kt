/*
 * Adapter notify extensions that avoid notifying while the given RecyclerView is computing a
 * layout. Each one wraps its call in a named task and hands it to executeSafe. That runs the task
 * at once, or during layout logs the task name and posts the task to the main thread to run later.
 */
package com.yy.base.memoryrecycle.views

import androidx.recyclerview.widget.RecyclerView

import com.yy.base.logger.MLog
import com.yy.base.taskexecutor.YYTaskExecutor

/**
 * rv is only used for the layout check; passing null always runs the notification immediately.
 */
fun RecyclerView.Adapter<*>.notifyDataSetChangedSafe(rv: RecyclerView?) {
    executeSafe(rv, object : NameTask("notifyDataSetChangedSafe") {
        override fun run() {
            this@notifyDataSetChangedSafe.notifyDataSetChanged()
        }
    })
}

fun RecyclerView.Adapter<*>.notifyItemChangedSafe(rv: RecyclerView?, position: Int) {
    // The position goes into the task name so the log identifies the deferred call, for example
    // "notifyItemChangedSafe p:3".
    executeSafe(rv, object : NameTask("notifyItemChangedSafe p:$position") {
        override fun run() {
            this@notifyItemChangedSafe.notifyItemChanged(position)
        }
    })
}

fun RecyclerView.Adapter<*>.notifyItemRangeChangedSafe(rv: RecyclerView?, positionStart: Int, itemCount: Int) {
    executeSafe(rv, object : NameTask("notifyItemRangeChangedSafe p:$positionStart, p1:$itemCount") {
        override fun run() {
            this@notifyItemRangeChangedSafe.notifyItemRangeChanged(positionStart, itemCount)
        }
    })
}

fun RecyclerView.Adapter<*>.notifyItemRangeInsertedSafe(rv: RecyclerView?, positionStart: Int, itemCount: Int) {
    executeSafe(rv, object : NameTask("notifyItemRangeInsertedSafe p:$positionStart, p1:$itemCount") {
        override fun run() {
            this@notifyItemRangeInsertedSafe.notifyItemRangeInserted(positionStart, itemCount)
        }
    })
}

fun RecyclerView.Adapter<*>.notifyItemInsertedSafe(rv: RecyclerView?, position: Int) {
    executeSafe(rv, object : NameTask("notifyItemInsertedSafe p:$position") {
        override fun run() {
            this@notifyItemInsertedSafe.notifyItemInserted(position)
        }
    })
}

fun RecyclerView.Adapter<*>.notifyItemRemovedSafe(rv: RecyclerView?, position: Int) {
    executeSafe(rv, object : NameTask("notifyItemRemovedSafe p:$position") {
        override fun run() {
            this@notifyItemRemovedSafe.notifyItemRemoved(position)
        }
    })
}

fun RecyclerView.Adapter<*>.notifyItemRangeRemovedSafe(rv: RecyclerView?, positionStart: Int, itemCount: Int) {
    executeSafe(rv, object : NameTask("notifyItemRangeRemovedSafe p:$positionStart, p1:$itemCount") {
        override fun run() {
            this@notifyItemRangeRemovedSafe.notifyItemRangeRemoved(positionStart, itemCount)
        }
    })
}

private fun executeSafe(rv: RecyclerView?, runnable: NameTask) {
    // While isComputingLayout is true, RecyclerView refuses adapter notifications with an
    // IllegalStateException. A null rv compares unequal to true and takes the direct path.
    if (rv?.isComputingLayout == true) {
        MLog.error("lyyRv", "isComputingLayout!!! " + runnable.name)
        // Positions were captured when the task was built, so a deferred call uses those values
        // even if the data changed before it runs.
        YYTaskExecutor.postToMainThread(runnable)
    } else {
        runnable.run()
    }
}
