/*
 * Checks the JSON lines BDA.BDABuilder writes and the level filtering of FeatureLog. Each test
 * writes into a fresh KLog file in a temporary folder and reads it back. setUp starts logging
 * there at info level with sIsDebuggable false. Tests that switch to debuggable rely on tearDown
 * to set it back to false.
 */
package com.yy.base.featurelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLogTest;
import com.yy.base.utils.SystemUtils;
import com.yy.hago.xlog.KLogUtils;
import com.yy.hago.xlog.LogOptions;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BDATest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File file;

    @Before
    public void setUp() throws Exception {
        RuntimeContext.sIsDebuggable = false;
        file = MLogTest.startInto(tmp.getRoot());
        KLogUtils.updateLogLevel(LogOptions.LEVEL_INFO);
    }

    @After
    public void tearDown() {
        RuntimeContext.sIsDebuggable = false;
    }

    @Test
    public void buildWritesOneJsonLine() throws Exception {
        // The ctx-app block every line is expected to carry. It uses the same Build and
        // SystemUtils values the builder reads; the version string is matched as written.
        String app = "\"ctx-app\":{\"ver\":\"libNt-1.4.8\",\"os\":\"" + Build.VERSION.RELEASE + "\",\"lang\":\""
                + SystemUtils.getLangAndCountry() + "\",\"phoneType\":\"" + Build.MODEL + "\"}";
        // Every block is filled, and ScenesStatus.sucess is expected to appear as status "1" in
        // ctx-scenes.
        BDA.BDABuilder.instance().tag("Bda").room("r1", "Room").game("g1", "2").scenes("join", "ok")
                .scenesStatus(BDA.BDABuilder.ScenesStatus.sucess).build();
        // Each block needs both of its values; release logs even without tag or scene.
        BDA.BDABuilder.instance().tag("Half").room("r1", "").game(null, "2").build();
        String log = MLogTest.read(file);
        assertTrue(log, log.contains(" I/Bda: {\"tag\":\"Bda\"," + app + ",\"ctx-room\":{\"id\":\"r1\",\"name\":\"Room\"},"
                + "\"ctx-game\":{\"id\":\"g1\",\"ver\":\"2\"},\"ctx-scenes\":{\"name\":\"join\",\"result\":\"ok\",\"status\":\"1\"}}\n"));
        // The text from the Half line onward; its room has an empty name and its game a null id,
        // so neither block may appear.
        String half = log.substring(log.indexOf(" I/Half: "));
        assertTrue(log, half.startsWith(" I/Half: {\"tag\":\"Half\"," + app) && !half.contains("ctx-room") && !half.contains("ctx-game"));
        // A line without scenes is still valid JSON.
        assertEquals("Half", new JSONObject(half.substring(" I/Half: ".length(), half.indexOf('\n'))).getString("tag"));
    }

    /**
     * In a debuggable build, build throws a RuntimeException when the tag is missing (first
     * builder) or the scene result is null (second builder).
     */
    @Test
    public void debuggableBuildNeedsTagAndScene() {
        RuntimeContext.sIsDebuggable = true;
        BDA.BDABuilder[] bad = {BDA.BDABuilder.instance().scenes("s", "r"), BDA.BDABuilder.instance().tag("T").scenes("s", null)};
        for (BDA.BDABuilder b : bad) {
            try {
                b.build();
                fail();
            } catch (RuntimeException expected) {
            }
        }
    }

    /**
     * In release, d-level lines are dropped while i and e lines are kept. "i %s" is logged as is,
     * so a message without arguments is not treated as a format. Once sIsDebuggable is true, d2 is
     * written.
     */
    @Test
    public void featureLogLevels() throws Exception {
        FeatureLog.d("FT", "d http://h/a%20b");
        FeatureLog.i("FT", "i %s");
        FeatureLog.e("FT", "e");
        RuntimeContext.sIsDebuggable = true;
        FeatureLog.d("FT", "d2");
        String log = MLogTest.read(file);
        assertEquals(log, -1, log.indexOf("d http"));
        assertTrue(log, log.contains(" I/FT: i %s\n") && log.contains(" E/FT: e\n") && log.contains(" D/FT: d2\n"));
    }
}
