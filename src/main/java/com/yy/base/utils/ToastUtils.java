/*
 * Shows a toast from any thread: on the main thread it is built and shown at once, otherwise that
 * same step is posted to the main thread.
 */
package com.yy.base.utils;

import android.content.Context;
import android.widget.Toast;

import com.yy.base.taskexecutor.YYTaskExecutor;

public class ToastUtils {

    /** Shows a toast; called off the main thread, it is posted there. */
    public static void showToast(final Context context, final String msg, final int duration) {
        if (YYTaskExecutor.isMainThread()) {
            Toast.makeText(context, msg, duration).show();
        } else {
            // The final parameters let the posted runnable build the toast later with the same
            // values.
            YYTaskExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, duration).show();
                }
            });
        }
    }
}
