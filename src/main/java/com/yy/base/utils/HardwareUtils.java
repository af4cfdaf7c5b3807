/*
 * Compares Build.MANUFACTURER, ignoring case, against fixed maker names; nothing is cached.
 */
package com.yy.base.utils;

import android.os.Build;

/**
 * Phone maker checks from Build.MANUFACTURER.
 */
public class HardwareUtils {

    public static boolean isOppo() {
        // With the literal first, a null MANUFACTURER gives false instead of throwing.
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHuaWei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
