package com.yy.base.utils;

import android.content.Context;

import com.yy.base.BuildConfig;

import java.util.Locale;

public class SystemUtils {

    /** Whether this build shows the environment setting screen (development builds). */
    public static boolean isShowEnvSetting() {
        return BuildConfig.WITH_ENV_SETTING;
    }

    public static boolean isCpPackage() {
        return BuildConfig.IS_CP_PACKAGE;
    }

    /** The default locale as language_COUNTRY, e.g. "en_US". */
    public static String getLangAndCountry() {
        Locale locale = Locale.getDefault();
        // A locale with no country gives a trailing underscore, for example "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /** Height of the status bar in pixels from the framework's status_bar_height, 0 when absent. */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is absent, so 0 is returned instead of
        // throwing.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
