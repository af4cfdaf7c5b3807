/*
 * Checks MLog on top of KLog: the file written at app start-up, level limits in release and
 * debuggable builds, tags and format handling, lines logged before start, the memory log, and
 * splitting of long logcat messages. The static helpers undo KLog's one-time start by reflection.
 * That lets a test start logging into a fresh temporary folder and read the file back after a
 * flush; BDATest uses them too. setUp sets RuntimeContext to a release main process, and tearDown
 * restores release mode and info level.
 */
package com.yy.base.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.base.env.MyApplication;
import com.yy.base.env.RuntimeContext;
import com.yy.base.example.ExampleApplication;
import com.yy.base.logger.memorycachelog.MemoryCacheLogImpl;
import com.yy.base.memoryrecycle.views.YYRecyclerView;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.filestorage.FileStorageUtils;
import com.yy.hago.xlog.KLogUtils;
import com.yy.hago.xlog.LogOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class MLogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** KLog starts once per JVM: forget that start (and optionally MyApplication's) so a test can start it again. */
    static void forgetStart(boolean app) throws Exception {
        // Flushing first lets lines from the previous start reach their file before the start flag
        // is cleared.
        KLogUtils.flush();
        setStatic(KLogUtils.class, "sInitialized", false);
        if (app) {
            setStatic(MyApplication.class, "sLogInit", false);
        }
    }

    /**
     * Same reflective static write as in MyApplicationTest, but failures are thrown on to the
     * caller.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts KLog into dir, returning its file. */
    public static File startInto(File dir) throws Exception {
        forgetStart(false);
        KLogUtils.init(RuntimeEnvironment.getApplication(), "pkg", "test", false, dir.getPath());
        // Takes the first file in the freshly created folder; the folder starts empty, so this is
        // the file init created.
        return dir.listFiles()[0];
    }

    public static String read(File file) throws Exception {
        // Flush so every line logged so far is in the file before it is read.
        KLogUtils.flush();
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Polls for up to five seconds in 20 ms steps, idling the main looper each time so posted work
     * runs. On timeout it returns quietly and leaves the caller's assertion to fail.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Before
    public void setUp() {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        RuntimeContext.sIsDebuggable = false;
        RuntimeContext.sIsMainProcess = true;
        RuntimeContext.sPhoneSuperLow = false;
    }

    @After
    public void tearDown() {
        RuntimeContext.sIsDebuggable = false;
        KLogUtils.updateLogLevel(LogOptions.LEVEL_INFO);
    }

    /**
     * After a fresh start-up, logs go to logs/<process>_<yyyyMMdd>.log. The test waits for the
     * level-update line that marks logging as ready, then checks the header, its own line, and the
     * line creating a YYRecyclerView writes.
     */
    @Test
    public void appStartLogsToFile() throws Exception {
        forgetStart(true);
        RuntimeContext.sPackageName = "com.example";
        RuntimeContext.sCurProcessName = "com.example";
        SettingFlags.removeKey("loglevel");
        MyApplication.initLogging(true);
        File dir = FileStorageUtils.getInstance().getDirAndCreate(true, "logs");
        // Locale.US keeps the date digits as they appear in the file name.
        File file = new File(dir, "com.example_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log");
        waitFor(() -> file.exists() && read(file).contains(" I/MLog:  update level:2\n"));
        MLog.info("Start", "up %d", 1);
        new YYRecyclerView(RuntimeEnvironment.getApplication());
        String log = read(file);
        assertTrue(log, log.contains(" com.example com.example ===="));
        assertTrue(log, log.contains(" I/Start: up 1\n"));
        assertTrue(log, log.contains(" I/PerfActionLog: ViewCreate_YYRecyclerView at "));
    }

    /**
     * Traced: warn is set and the debug request is refused, so v0, d0 and i0 are dropped while w0
     * and e0 are kept. Then error drops w1. Once debuggable, the info request is refused and error
     * stays; later verbose is accepted, so v1 appears.
     */
    @Test
    public void levelsAndBounds() throws Exception {
        File file = startInto(tmp.getRoot());
        MLog.updateLogLevel(LogOptions.LEVEL_WARN);
        MLog.updateLogLevel(LogOptions.LEVEL_DEBUG); // release: not below info
        assertEquals(LogOptions.LEVEL_WARN, MLog.getLogLevel());
        MLog.verbose("T", "v0");
        MLog.debug("T", "d0");
        MLog.info("T", "i0");
        MLog.warn("T", "w0");
        MLog.error("T", "e0");
        MLog.updateLogLevel(LogOptions.LEVEL_ERROR);
        MLog.warn("T", "w1");
        RuntimeContext.sIsDebuggable = true;
        MLog.updateLogLevel(LogOptions.LEVEL_INFO); // debuggable: not above debug
        assertEquals(LogOptions.LEVEL_ERROR, MLog.getLogLevel());
        MLog.debug("T", "d1");
        MLog.error("T", "e1");
        MLog.updateLogLevel(LogOptions.LEVEL_VERBOSE);
        MLog.verbose("T", "v1");
        String log = read(file);
        for (String absent : new String[]{"v0", "d0", "i0", "w1"}) {
            assertFalse(log, log.contains(": " + absent));
        }
        for (String line : new String[]{"W/T: w0", "E/T: e0", "D/T: d1", "W/T: e1", "V/T: v1"}) {
            assertTrue(log, log.contains(" " + line + "\n"));
        }
    }

    /**
     * An object tag becomes its class's simple name. A message with no arguments is written as is,
     * "%d%%" with an argument is formatted, and a message that fails to format is written raw. A
     * throwable follows its message on a new line.
     */
    @Test
    public void tagsAndFormats() throws Exception {
        File file = startInto(tmp.getRoot());
        MLog.info(this, "100% sure");
        MLog.info("T", "%d%%", 5);
        MLog.warn("T", "http://h/a%E4b?%d", 7);
        MLog.error("T", "failed", new IllegalStateException("boom"));
        String log = read(file);
        assertTrue(log, log.contains(" I/MLogTest: 100% sure\n"));
        assertTrue(log, log.contains(" I/T: 5%\n"));
        assertTrue(log, log.contains(" W/T: http://h/a%E4b?%d\n"));
        assertTrue(log, log.contains(" E/T: failed\njava.lang.IllegalStateException: boom"));
    }

    /**
     * After forgetStart, MLog caches lines. The early line is not in the new file until
     * handleStartupFiveSecond writes the cache out.
     */
    @Test
    public void linesBeforeStartAreKeptUntilFlushed() throws Exception {
        forgetStart(false);
        assertTrue(MLog.isNeedCacheLog());
        MLog.info("Early", "before start");
        File file = startInto(tmp.getRoot());
        assertFalse(read(file).contains("before start"));
        MLog.handleStartupFiveSecond();
        waitFor(() -> read(file).contains(" I/Early: before start\n"));
        assertTrue(read(file).contains(" I/Early: before start\n"));

        // An env-setting build ignores open_memory_log; the memory log itself keeps lines until flushed.
        SettingFlags.setBoolean("open_memory_log", true);
        MLog.info("T", "direct");
        SettingFlags.setBoolean("open_memory_log", false);
        MemoryCacheLogImpl memory = new MemoryCacheLogImpl();
        memory.info("M", "kept");
        assertTrue(read(file).contains(" I/T: direct\n"));
        assertFalse(read(file).contains("kept"));
        memory.flushCacheLogs();
        assertTrue(read(file).contains(" I/M: kept\n"));
    }

    /**
     * A 7000-character message reaches logcat as three pieces of at most 3072 characters, each
     * after the dash prefix. The empty message adds no item, so there are 3 in all.
     */
    @Test
    public void logeSplitsLongText() {
        ShadowLog.clear();
        StringBuilder sb = new StringBuilder();
        // Letters cycle a to z, so the content around each cut differs and the substring checks
        // pin the cut points down.
        for (int i = 0; i < 7000; i++) {
            sb.append((char) ('a' + i % 26));
        }
        String text = sb.toString();
        MLog.loge("Long", text);
        MLog.loge("Long", "");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Long");
        assertEquals(3, items.size());
        String dash = "-------------------";
        assertEquals(dash + text.substring(0, 3072), items.get(0).msg);
        assertEquals(dash + text.substring(3072, 6144), items.get(1).msg);
        assertEquals(dash + text.substring(6144), items.get(2).msg);
    }
}
