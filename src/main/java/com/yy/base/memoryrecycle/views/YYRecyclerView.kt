/*
 * A RecyclerView that makes every list carry a source label through its item animator. Each
 * constructor may record a perf action, and the XML constructors read from_source into a
 * YYDefaultItemAnimator. Every animator assignment passes through setItemAnimator, which copies
 * the label into fromSource and, in debuggable builds, throws if the label is null or empty.
 */
package com.yy.base.memoryrecycle.views

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

import com.yy.base.R
import com.yy.base.env.RuntimeContext
import com.yy.base.logger.perf.PerfActionLog
import com.yy.base.utils.SystemUtils

/**
 * 强制每个列表需要设置from_source
 *
 * <com.yy.base.memoryrecycle.views.YYRecyclerView
 * android:id="@+id/mTaskList"
 * android:layout_width="wrap_content"
 * android:layout_height="wrap_content"
 * android:layout_centerInParent="true"
 * app:from_source="treasureBoxTaskFragmentRv" />
 *
 */
class YYRecyclerView : RecyclerView {
    private var fromSource: String? = ""

    /**
     * Assigns no animator itself, so the label check is never run from here.
     */
    @Deprecated("用于kapt自动生成代码，手动设置YYDefaultItemAnimator")
    constructor(context: Context) : super(context) {
        if (SystemUtils.isShowEnvSetting()) {
            PerfActionLog.add("ViewCreate_YYRecyclerView")
        }
    }

    constructor(context: Context, from: String?) : super(context) {
        if (SystemUtils.isShowEnvSetting()) {
            PerfActionLog.add("ViewCreate_YYRecyclerView")
        }
        // With a null label no animator is assigned, so the debug check is skipped.
        if (from != null) {
            itemAnimator = YYDefaultItemAnimator(from)
        }
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        if (SystemUtils.isShowEnvSetting()) {
            PerfActionLog.add("ViewCreate_YYRecyclerView")
        }
        initAttributeSet(attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle) {
        if (SystemUtils.isShowEnvSetting()) {
            PerfActionLog.add("ViewCreate_YYRecyclerView")
        }
        initAttributeSet(attributeSet)
    }

    private fun initAttributeSet(attributeSet: AttributeSet?) {
        // Stays empty when the attribute is absent, so the assignment below throws in debuggable
        // builds; for example, XML without app:from_source gives "" and fails the check.
        var from: String? = ""
        if (attributeSet != null) {
            val array = resources?.obtainAttributes(attributeSet, R.styleable.YYRecyclerView)
            try {
                if (array?.hasValue(R.styleable.YYRecyclerView_from_source) == true) {
                    from = array.getString(R.styleable.YYRecyclerView_from_source)
                }
            } finally {
                // Recycled in finally so the typed array is released even if reading it throws.
                array?.recycle()
            }
        }
        itemAnimator = YYDefaultItemAnimator(from)
    }

    fun setFromSource(fromSource: String) {
        itemAnimator = YYDefaultItemAnimator(fromSource)
    }

    override fun setItemAnimator(animator: ItemAnimator?) {
        super.setItemAnimator(animator)
        // Any other animator, null included, yields "undefault", which is non-empty and so passes
        // the check.
        fromSource = if (animator is YYDefaultItemAnimator) animator.fromSource else "undefault"
        if (fromSource.isNullOrEmpty() && RuntimeContext.sIsDebuggable) {
            throw RuntimeException("must expend DefaultItemAnimator, 要在xml中加入fromSource属性，或者手动设置")
        }
    }

}
