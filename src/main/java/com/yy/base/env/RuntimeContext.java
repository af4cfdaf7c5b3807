package com.yy.base.env;

import android.content.Context;

import com.yy.base.BuildConfig;
import com.yy.base.utils.SettingFlagBaseKeys;
import com.yy.base.utils.SettingFlags;

/**
 * Process-wide runtime state, filled in by MyApplication during start-up.
 */
public class RuntimeContext {
    /**
     * Null until start-up sets it.
     */
    public static Context sApplicationContext;
    public static String sPackageName;
    public static String sCurProcessName;
    /**
     * The flags below keep their false defaults until start-up sets them.
     */
    public static boolean sIsMainProcess = false;
    public static boolean sIsDebuggable = false;
    public static boolean sPhoneSuperLow = false;
    /** True from the first activity created on (see ActivityStackManager). */
    public static boolean sIsActivityStarted = false;
    public static boolean sIsAppStartFinished = false;
    /** Start-up progress markers: MyApplication's before-create ran / after-create finished. */
    public static boolean sCrashTestMyAppRun = false;
    public static boolean sCrashTestMyAppRunEnd = false;
    /** Whether the previous run ended in a crash, read once by initCrashedInLastRunFlag(). */
    public static boolean sCrashedInLastRun = false;

    /**
     * A fixed per-build value.
     */
    public static boolean isHagoPartySdk() {
        return BuildConfig.IS_PARTY_SDK;
    }

    public static boolean isLocalBuild() {
        return BuildConfig.IS_LOCAL_BUILD;
    }

    /**
     * Stored gray-version flag. False until SettingFlags is ready: the settings file is itself
     * opened through code that asks this, so it must not start SettingFlags.
     */
    public static boolean isInGray() {
        // The order matters: hasInited() short-circuits, so getBoolean never runs before
        // SettingFlags is ready.
        return SettingFlags.hasInited() && SettingFlags.getBoolean(SettingFlagBaseKeys.KEY_IN_GRAY_VER, false);
    }

    /**
     * Reads the stored crash-in-last-run flag into sCrashedInLastRun and clears it in the store.
     */
    public static void initCrashedInLastRunFlag() {
        // The flag is read before it is removed, so this run still sees it.
        sCrashedInLastRun = SettingFlags.getBoolean(SettingFlagBaseKeys.KEY_CRASH_IN_LAST_RUN, false);
        // The next run reads false unless the flag is stored again.
        SettingFlags.removeKey(SettingFlagBaseKeys.KEY_CRASH_IN_LAST_RUN);
    }
}
