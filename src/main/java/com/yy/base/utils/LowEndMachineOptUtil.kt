package com.yy.base.utils

import com.yy.base.env.RuntimeContext

/**
 * Switches that a super-low phone turns off, to spare it the cost of collecting metrics.
 */
object LowEndMachineOptUtil {
    /**
     * Read on each access, so a later change of sPhoneSuperLow takes effect at once.
     */
    val httpMetricSwitch: Boolean
        get() = !RuntimeContext.sPhoneSuperLow

    val httpErrorCollectSwitch: Boolean
        get() = !RuntimeContext.sPhoneSuperLow

    val wsMetricSwitch: Boolean
        get() = !RuntimeContext.sPhoneSuperLow
}
