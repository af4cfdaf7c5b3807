/*
 * Forwards debugging hooks to optional plugin classes found by reflection, so callers work whether
 * or not those classes are present. Each method returns at once while ENABLED is false. Otherwise
 * it looks up the class by name, invokes a static method on it, and logs. Any exception, such as a
 * missing class or method, is caught and logged. ENABLED starts false inside the party SDK, and a
 * failed onFileOperate clears it, which turns every hook off for the rest of the process.
 */
package com.yy.base.sword;

import android.app.Application;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.utils.DontProguardClass;

import java.lang.reflect.Method;

/**
 * Para sword helper.
 */
@DontProguardClass
public class SwordHelper {

    private static final String TAG = "SwordHelper";
    /**
     * Set once at class load and possibly cleared by onFileOperate; nothing here sets it back to
     * true.
     */
    private static boolean ENABLED;
    static {
        if (!RuntimeContext.sIsDebuggable) {
        }
        ENABLED = !RuntimeContext.isHagoPartySdk();
    }

    /**
     * Values for the type argument of onFileOperate.
     */
    public static final class FileOptFlag {
        public static final int FILE_COPY = 1;
        public static final int FILE_READ = 2;
        public static final int FILE_WRITE = 3;
        public static final int FILE_MD5 = 4;
        public static final int FILE_UNZIP = 5;
    }

    public static void leakWatch(Object object, String tag) {
        if (!ENABLED) {
            return;
        }

        try {
            Class<?> clazz = Class.forName("com.yy.sword.plugin.PluginHelper");
            Method method = clazz.getMethod("watch", Object.class, String.class);
            // A null first argument invokes the method as a static one.
            method.invoke(null, object, tag);
            MLog.info(TAG, "leakCanary watch : %s", object.getClass().getSimpleName());
        } catch (Exception e) {
            MLog.error(TAG, e.getMessage());
        }
    }

    /**
     * Passes the Application to the display plugin; showToolPanel, stop and destroy call the same
     * class without arguments.
     */
    public static void install(Application context) {
        if (!ENABLED) {
            return;
        }

        try {
            Class<?> clazz = Class.forName("com.yy.sword.display.DisplayHelper");
            Method method = clazz.getMethod("install", Application.class);
            method.invoke(null, context);
            MLog.debug(TAG, "install sword");
        } catch (Exception e) {
            MLog.error(TAG, e.getMessage());
        }
    }

    public static void showToolPanel() {
        if (!ENABLED) {
            return;
        }

        try {
            Class<?> clazz = Class.forName("com.yy.sword.display.DisplayHelper");
            Method method = clazz.getMethod("showToolPanel");
            method.invoke(null);
            MLog.debug(TAG, "showToolPanel");
        } catch (Exception e) {
            MLog.error(TAG, e.getMessage());
        }
    }

    public static void stop() {
        if (!ENABLED) {
            return;
        }

        try {
            Class<?> clazz = Class.forName("com.yy.sword.display.DisplayHelper");
            Method method = clazz.getMethod("stop");
            method.invoke(null);
            MLog.debug(TAG, "sword stop");
        } catch (Exception e) {
            MLog.error(TAG, e.getMessage());
        }
    }

    public static void destroy() {
        if (!ENABLED) {
            return;
        }

        try {
            Class<?> clazz = Class.forName("com.yy.sword.display.DisplayHelper");
            Method method = clazz.getMethod("destroy");
            method.invoke(null);
            MLog.debug(TAG, "sword destroy");
        } catch (Exception e) {
            MLog.error(TAG, e.getMessage());
        }
    }

    public static void onFileOperate(int type, String absPath, long fileSize, long costTime) {
        if (!ENABLED) {
            return;
        }

        // Logged before the lookup, so it appears even when the plugin call fails.
        MLog.debug(TAG, "onFileOperate  type=%d, filePath=%s, size=%d, costTime=%d", type, absPath, fileSize, costTime);
        try {
            Class<?> clazz = Class.forName("com.yy.sword.plugin.PluginHelper");
            Method method = clazz.getMethod("onFileOperate", int.class, String.class, long.class, long.class);
            // The int and long arguments are boxed for invoke and unboxed to match the int.class
            // and long.class parameter types.
            method.invoke(null, type, absPath, fileSize, costTime);
            MLog.debug(TAG, "sword onFileOperate");
        } catch (Exception e) {
            //防止重复调用
            ENABLED = false;
            // Clearing the shared flag here also stops leakWatch, install, showToolPanel, stop and
            // destroy.
            MLog.error(TAG, e.getMessage());
        }
    }
}
