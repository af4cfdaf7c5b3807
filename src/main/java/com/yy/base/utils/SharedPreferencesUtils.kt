package com.yy.base.utils

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * Hands out one [JustApplySharedPreferencesImpl] per name, kept in shared_prefs/<name>.xml under
 * the app's data folder, as Context.getSharedPreferences would place it.
 */
object SharedPreferencesUtils {
    private val sPreferences = HashMap<String, SharedPreferences>()

    @Synchronized
    fun getSharedPreferences(context: Context, name: String, mode: Int): SharedPreferences {
        // There is one instance per name for the process, so all callers share its memory state.
        // The mode of later calls for that name is ignored.
        return sPreferences.getOrPut(name) {
            val dir = File(context.applicationInfo.dataDir, "shared_prefs")
            JustApplySharedPreferencesImpl(File(dir, "$name.xml"), mode)
        }
    }
}
