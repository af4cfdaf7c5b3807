/*
 * Checks that a main-thread commit becomes an apply for some file names. For those names, commit
 * reports true even when the file cannot be written. Other names, or the same name off the main
 * thread, report the real failure. It then checks that an applied value reaches disk.
 */
package com.yy.base.utils;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.yy.base.example.ExampleApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class JustApplySharedPreferencesImplTest {

    /** The file cannot be written when its folder is a plain file: only an apply reports success. */
    private static boolean commit(File file) {
        SharedPreferences prefs = new JustApplySharedPreferencesImpl(file, 0);
        boolean result = prefs.edit().putInt("k", 1).commit();
        assertEquals(1, prefs.getInt("k", 0));
        return result;
    }

    @Test
    public void blackListedCommitOnMainThreadBecomesApply() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File blocked = new File(dir, "blocked");
        // Making blocked a plain file means no XML file under it can ever be written.
        assertTrue(blocked.createNewFile());
        assertTrue(commit(new File(blocked, "ExperimentationConfiguration_x.xml")));
        assertTrue(commit(new File(blocked, "com.facebook.sdk.xml")));
        assertFalse(commit(new File(blocked, "Crash_com.facebook.xml")));
        assertFalse(commit(new File(blocked, "other.xml")));
        // An array lets the lambda hand its result back to the test thread.
        boolean[] offMain = {true};
        Thread t = new Thread(() -> offMain[0] = commit(new File(blocked, "com.facebook.sdk.xml")));
        t.start();
        t.join();
        assertFalse(offMain[0]);

        File file = new File(dir, "com.facebook.ok.xml");
        assertTrue(commit(file));
        // Polls for up to 5 s, since an apply writes the file in the background.
        for (long end = System.currentTimeMillis() + 5000; !file.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(1, new JustApplySharedPreferencesImpl(file, 0).getInt("k", 0));
    }
}
