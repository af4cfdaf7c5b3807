package com.yy.base.utils;

import static org.junit.Assert.*;

import android.app.Application;

import com.yy.base.env.RuntimeContext;
import com.yy.base.example.ExampleApplication;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class SettingFlagsTest {
    private File mFile;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RuntimeContext.sApplicationContext = app;
        RuntimeContext.sIsDebuggable = false;
        // The store stays open on an earlier test's data folder: open it afresh in this test's one.
        Field inited = SettingFlags.class.getDeclaredField("mHasInited");
        Field prefs = SharedPreferencesUtils.class.getDeclaredField("sPreferences");
        inited.setAccessible(true);
        prefs.setAccessible(true);
        inited.set(null, false);
        ((Map<?, ?>) prefs.get(null)).clear();
        SettingFlags.init(app);
        mFile = new File(app.getApplicationInfo().dataDir, "shared_prefs/75F0ED65DF2431A0DA6BB3D164054C01.xml");
    }

    @Test
    public void appliedValuesAreReadAtOnceAndAfterARestart() throws Exception {
        String text = "a <b> & \"c\"\r\n\u0001";
        SettingFlags.setBoolean("b", true);
        SettingFlags.setIntValue("i", 7);
        SettingFlags.setLongValue("l", 1L << 40);
        SettingFlags.setFloatValue("f", 2.5f);
        SettingFlags.setStringValue("s", text);
        SettingFlags.setStringValue("gone", "x");
        SettingFlags.removeKey("gone");
        assertEquals("true 7 1099511627776 2.5 " + text + " false", SettingFlags.getBoolean("b", false) + " "
                + SettingFlags.getIntValue("i") + " " + SettingFlags.getLongValue("l") + " " + SettingFlags.getFloatValue("f")
                + " " + SettingFlags.getStringValue("s") + " " + SettingFlags.containKey("gone"));
        Map<String, ?> all = SettingFlags.getCopyAll();
        assertEquals(5, all.size());
        Map<String, ?> reopened = null;
        for (long end = System.currentTimeMillis() + 5000; !all.equals(reopened) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            reopened = new JustApplySharedPreferencesImpl(mFile, 0).getAll();
        }
        assertEquals(all, reopened);
    }

    @Test
    public void syncLongWriteBeforeInitOpensTheStore() throws Exception {
        for (String name : new String[]{"mHasInited", "sSharedPreferences"}) {
            Field f = SettingFlags.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("mHasInited") ? false : null);
        }
        SettingFlags.setLongValueSync("sync", 5);
        assertEquals(5, SettingFlags.getLongValue("sync"));
    }

    @Test
    public void counters() {
        assertEquals(-1, SettingFlags.getCounter("c"));
        assertEquals("1 2 1", SettingFlags.increase("c") + " " + SettingFlags.increase("c") + " " + SettingFlags.decrease("c"));
        SettingFlags.setCounterValue("c", 5);
        SettingFlags.setCounterValue("d", 3);
        SettingFlags.resetCounter("c");
        SettingFlags.resetCounter(new String[]{"", null, "d"});
        assertEquals("0 0", SettingFlags.getCounter("c") + " " + SettingFlags.getCounter("d"));
        Map<String, Integer> map = new HashMap<>();
        map.put("d", 9);
        map.put("e", null);
        map.put("", 1);
        SettingFlags.resetCounter(map);
        assertEquals("9 0 false", SettingFlags.getCounter("d") + " " + SettingFlags.getCounter("e") + " " + SettingFlags.containKey(""));
    }

    @Test
    public void debugBuildRefusesStringsOver150Characters() {
        String s151 = new String(new char[151]).replace('\0', 'v');
        SettingFlags.setStringValue("release", s151);
        RuntimeContext.sIsDebuggable = true;
        assertThrows(RuntimeException.class, () -> SettingFlags.setStringValue("long", s151));
        assertThrows(RuntimeException.class, () -> SettingFlags.setStringValue(s151, "v"));
        assertFalse(SettingFlags.containKey("long"));
        SettingFlags.setStringValue("f809867cfc1983b3a1c87a84e66ed953", s151);
        SettingFlags.setStringValue("key_dp_report_1", s151);
        assertEquals(s151 + s151, SettingFlags.getStringValue("release") + SettingFlags.getStringValue("key_dp_report_1"));
    }
}
