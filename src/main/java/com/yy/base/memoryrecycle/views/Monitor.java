package com.yy.base.memoryrecycle.views;

/**
 * Lets the app hear about view failures that are only logged in release builds.
 */
public class Monitor {

    public interface IExceptionCallBack {
        void onYYTextViewDrawException(Throwable e);
    }

    /**
     * volatile, so a callback set on one thread is seen by the thread that draws.
     */
    private static volatile IExceptionCallBack sExceptionCallBack;

    public static IExceptionCallBack getExceptionCallBack() {
        // Null when no callback was set.
        return sExceptionCallBack;
    }

    public static void setExceptionCallBack(IExceptionCallBack callBack) {
        sExceptionCallBack = callBack;
    }
}
