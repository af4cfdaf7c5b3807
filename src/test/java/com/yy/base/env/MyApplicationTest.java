/*
 * Checks the example app's start-up through the RuntimeContext statics and SettingFlags, for both
 * the main and a secondary process. Each test calls start with a prepare callback and then asks
 * Robolectric for the application. Because the application is loaded lazily, that request is what
 * runs App.onCreate. App.onCreate resets the shared statics and stored flags, runs the callback,
 * and only then runs the real start-up. The static sPrepare carries the callback from start to
 * onCreate, so it must be set before the application is requested.
 */
package com.yy.base.env;

import static com.yy.base.env.RuntimeContext.*;
import static com.yy.base.utils.SettingFlagBaseKeys.KEY_CRASH_IN_LAST_RUN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import com.yy.base.example.ExampleApplication;
import com.yy.base.imageloader.ImageLoader;
import com.yy.base.logger.MLog;
import com.yy.base.sword.SwordHelper;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.filestorage.FileStorageUtils;
import com.yy.base.utils.network.NetworkChangeListener;
import com.yy.base.utils.network.NetworkUtils;
import com.yy.hago.xlog.KLogUtils;
import com.yy.hago.xlog.LogOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.Consumer;

/** The example app's start-up: each test prepares the process, then has Robolectric create the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplicationTest.App.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MyApplicationTest {
    /**
     * Set by start just before the app is created and read once in App.onCreate; it keeps whatever
     * the last test passed in.
     */
    static Consumer<Application> sPrepare;

    public static class App extends ExampleApplication {
        @Override
        public void onCreate() {
            // Set before the callback runs, so the callback and start-up see this app rather than
            // an earlier one.
            sApplicationContext = this;
            // Null names make start-up work them out again, unless the callback sets
            // sCurProcessName, as mainProcess does.
            sPackageName = sCurProcessName = null;
            sIsMainProcess = sIsDebuggable = sIsActivityStarted = sCrashedInLastRun = sPhoneSuperLow = false;
            // Removing these keys means each test starts with none of the stored debug, crash or
            // log-level settings an earlier start-up or test wrote.
            for (String key : new String[]{"isDebugModeFromEnv", "isDebugMode", KEY_CRASH_IN_LAST_RUN, "loglevel"}) {
                SettingFlags.removeKey(key);
            }
            setStatic(NetworkUtils.class, "sReceiver", null); // registered on an earlier test's app
            // The callback runs after the reset and before super.onCreate, so whatever it sets is
            // what start-up reads.
            sPrepare.accept(this);
            super.onCreate();
        }
    }

    /**
     * Writes a static field by reflection, private ones included. Any lookup or access failure
     * becomes an AssertionError, so callers fail the test without needing throws clauses.
     */
    static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The order matters: prepare is stored first, then the first request for the application
     * creates it and runs App.onCreate, which reads sPrepare.
     */
    private static Application start(Consumer<Application> prepare) {
        sPrepare = prepare;
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Naming the current process after the package is what makes start-up treat it as the main
     * process.
     */
    private static void mainProcess(Application a) {
        sCurProcessName = a.getPackageName();
    }

    /**
     * With isDebugMode stored false and isDebugModeFromEnv true, the test expects sIsDebuggable to
     * be true, so the env flag wins. sIsActivityStarted only turns true once an Activity is
     * created.
     */
    @Test
    public void mainProcessTakesEnvDebugFlagAndWatchesActivities() {
        Application app = start(a -> {
            mainProcess(a);
            SettingFlags.setBoolean("isDebugMode", false);
            SettingFlags.setBoolean("isDebugModeFromEnv", true);
        });
        assertTrue(app == sApplicationContext && "com.yy.base".equals(sPackageName));
        assertTrue(sIsMainProcess && sIsDebuggable && !sIsActivityStarted);
        Robolectric.buildActivity(Activity.class).create();
        assertTrue(sIsActivityStarted);
    }

    /**
     * The stored crash flag is copied into sCrashedInLastRun and then removed from SettingFlags.
     * After start-up, getDirAndCreate(false, "t") is expected to give app.getFilesDir()/t.
     */
    @Test
    public void mainProcessAfterCreateStartsNetworkFilesAndReadsCrashFlag() {
        Application app = start(a -> {
            mainProcess(a);
            SettingFlags.setBoolean("isDebugMode", true);
            SettingFlags.setBoolean(KEY_CRASH_IN_LAST_RUN, true);
        });
        assertTrue(sIsDebuggable && sCrashedInLastRun);
        assertFalse(SettingFlags.containKey(KEY_CRASH_IN_LAST_RUN));
        File dir = FileStorageUtils.getInstance().getDirAndCreate(false, "t");
        assertTrue(dir.isDirectory() && dir.equals(new File(app.getFilesDir(), "t")));

        // A one-element array lets the lambda record the type it was given; -1 means the listener
        // was never called.
        int[] got = {-1};
        NetworkChangeListener listener = (type, info) -> got[0] = type;
        NetworkUtils.addNetworkChangeListener(listener);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // listener is removed and the result checked.
        shadowOf(Looper.getMainLooper()).idle();
        NetworkUtils.removeNetworkChangeListener(listener);
        assertEquals(NetworkUtils.getNetworkType(app), got[0]);
    }

    /**
     * With no process name set by a callback, start-up runs as a secondary process. It ignores the
     * stored env debug flag, leaves the crash flag stored and does not watch activities.
     */
    @Test
    public void secondaryProcessSkipsStoredFlagsAndActivityWatch() {
        Application app = start(a -> {
            SettingFlags.setBoolean("isDebugModeFromEnv", true);
            SettingFlags.setBoolean(KEY_CRASH_IN_LAST_RUN, true);
        });
        // named from /proc/self/cmdline, here the JVM's
        assertTrue(sCurProcessName, !sCurProcessName.isEmpty() && !sCurProcessName.contains("\0")
                && !sCurProcessName.equals(app.getPackageName()));
        assertFalse(sIsMainProcess || sIsDebuggable || sCrashedInLastRun);
        assertTrue(SettingFlags.containKey(KEY_CRASH_IN_LAST_RUN));
        Robolectric.buildActivity(Activity.class).create();
        assertFalse(sIsActivityStarted);
    }

    @Test
    public void debuggableManifestIsFollowedAndStored() {
        // The debuggable bit is set on the ApplicationInfo before super.onCreate runs. Start-up is
        // then expected to copy it to sIsDebuggable, store isDebugMode true and set the log level
        // to verbose.
        start(a -> a.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE);
        assertTrue(sIsDebuggable && SettingFlags.getBoolean("isDebugMode", false));
        assertEquals(LogOptions.LEVEL_VERBOSE, MLog.getLogLevel());
    }

    /**
     * The three reflective resets undo the one-time logging start, so this app's start-up sets up
     * the file writer again.
     */
    @Test
    public void logLinesLandInTheLogFolderAndSwordStaysOff() throws Exception {
        Application app = start(a -> {
            mainProcess(a);
            setStatic(MyApplication.class, "sLogInit", false); // logging starts once per process
            setStatic(KLogUtils.class, "sInitialized", false);
            setStatic(KLogUtils.class, "sWriter", null);
            // Error level acts as a marker: the loop below waits up to five seconds, in 20 ms
            // steps, for start-up's logging init to replace it with info.
            KLogUtils.updateLogLevel(LogOptions.LEVEL_ERROR);
        });
        long end = System.currentTimeMillis() + 5000;
        while (MLog.getLogLevel() == LogOptions.LEVEL_ERROR && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(LogOptions.LEVEL_INFO, MLog.getLogLevel());
        MLog.error("StartupTest", "a line for the log file");
        // SwordHelper (install ran at start-up) is off in the party SDK: an enabled one logs its missing classes
        SwordHelper.showToolPanel();
        SwordHelper.onFileOperate(SwordHelper.FileOptFlag.FILE_READ, "/x", 1, 1);
        // Flushing before listing makes sure the line is on disk; the log folder must then hold
        // exactly one file.
        MLog.flush();
        File[] files = new File(app.getExternalFilesDir(null), ConstDef.LOG_DIR).listFiles();
        assertEquals(1, files.length);
        String log = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(log.contains("E/StartupTest: a line for the log file") && !log.contains("Sword"));
    }

    /**
     * Four rounds alternate onLowMemory (even i) with onTrimMemory (odd i). In rounds 0 and 1 no
     * Activity exists yet, so the image survives and is recovered. From round 2 the created
     * Activity lets the callbacks clear ImageLoader's cache, so recovery leaves null.
     */
    @Test
    public void memoryCallbacksReachImageLoaderOnlyAfterAnActivity() {
        Application app = start(MyApplicationTest::mainProcess);
        BitmapDrawable image = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        ImageView view = new ImageView(app);
        for (int i = 0; i < 4; i++) {
            if (i == 2) {
                Robolectric.buildActivity(Activity.class).create();
            }
            view.setImageDrawable(image);
            ImageLoader.recycleByNotVisible(view);
            if (i % 2 == 0) {
                app.onLowMemory();
            } else {
                app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
            }
            ImageLoader.recoveryByBeVisible(view);
            assertEquals(i < 2 ? image : null, view.getDrawable());
        }
    }
}
