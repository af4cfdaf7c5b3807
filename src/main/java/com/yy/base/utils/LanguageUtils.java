package com.yy.base.utils;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public class LanguageUtils {

    /** Whether the default locale lays text out right to left. */
    public static boolean isRtl() {
        // Reads the current default locale on each call, not a cached value.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isLtr() {
        return !isRtl();
    }
}
