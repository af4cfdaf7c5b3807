/*
 * openStrictMode is empty, so calling it has no effect.
 */
package com.yy.base.utils;

public class StrictModeUtil {
    public static void openStrictMode() {}
}
