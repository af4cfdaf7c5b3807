package com.yy.base.utils;

import android.content.Context;

import com.yy.base.env.RuntimeContext;

public class ResolutionUtils {

    /** dp to pixels with the application context's display density. */
    public static float dip2Px(float dipValue) {
        // For example, 16 dp at density 2.0 gives 32.0 px. sApplicationContext must be set before
        // the first call.
        return dipValue * RuntimeContext.sApplicationContext.getResources().getDisplayMetrics().density;
    }

    /** Current screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
