/*
 * Checks how SettingFlagBaseKeys turns stored flags into metric and report switches. Most switches
 * are worked out when onPerformanceConfigDataUpdated runs and are cached until it runs again. The
 * test therefore writes flags and then triggers an update. reset runs before and after each test,
 * so no flag, cached switch or low-end phone mark leaks into another test.
 */
package com.yy.base.utils;

import static com.yy.base.utils.SettingFlagBaseKeys.*;
import static org.junit.Assert.*;

import com.yy.base.env.RuntimeContext;
import com.yy.base.example.ExampleApplication;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class SettingFlagBaseKeysTest {

    @Before
    @After
    public void reset() {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        RuntimeContext.sPhoneSuperLow = false;
        for (String key : new String[]{KEY_DEBUG_MODE_FROM_ENV, KEY_NORMAL_METRIC_SWITCH, KEY_NORMAL_METRIC_PERCENT,
                KEY_HTTP_METRIC_SWITCH, KEY_HTTP_METRIC_PERCENT, KEY_WS_METRIC_SWITCH, KEY_WS_METRIC_PERCENT}) {
            SettingFlags.removeKey(key);
        }
        // Recomputes the cached switches from the now empty keys.
        onPerformanceConfigDataUpdated();
    }

    /** 999 thousandths miss once in 1000 tries. */
    private static boolean sampled(BooleanSupplier check) {
        // A 999 in 1000 chance, asked up to three times with a fresh draw each, fails all three
        // about once in a billion runs.
        for (int i = 0; i < 3; i++) {
            onPerformanceConfigDataUpdated();
            if (check.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void metricSwitches() throws Exception {
        assertTrue(isNormalMetricSwitchOn()); // no remote percent: always sampled
        Field errorCollect = SettingFlagBaseKeys.class.getDeclaredField("sHttpErrorCollectSwitchOn");
        errorCollect.setAccessible(true);
        errorCollect.set(null, -1); // decided once per process
        // 1000 thousandths samples every time, so one check is enough.
        SettingFlags.setIntValue(KEY_HTTP_ERROR_COLLECT_PERCENT, 1000);
        assertTrue(isHttpErrorCollectSwitchOn());
        SettingFlags.removeKey(KEY_HTTP_ERROR_COLLECT_PERCENT);
        SettingFlags.setIntValue(KEY_HTTP_METRIC_PERCENT, 999);
        SettingFlags.setIntValue(KEY_WS_METRIC_PERCENT, 999);
        SettingFlags.setIntValue(KEY_NORMAL_METRIC_PERCENT, 999);
        assertTrue(sampled(SettingFlagBaseKeys::isNormalMetricSwitchOn));
        assertFalse(isHttpMetricSwitchOn() || isWsMetricSwitchOn()); // off while normal metrics are on
        // A normal percent of 0 turns normal metrics off at the next update, which sampled
        // triggers, letting HTTP and WebSocket metrics come on.
        SettingFlags.setIntValue(KEY_NORMAL_METRIC_PERCENT, 0);
        assertTrue(isNormalMetricSwitchOn()); // cached until the config update
        assertTrue(sampled(() -> isHttpMetricSwitchOn() && isWsMetricSwitchOn()));
        SettingFlags.setIntValue(KEY_NORMAL_METRIC_PERCENT, 999);
        // The switch flag turns normal metrics off even at a 999 percent.
        SettingFlags.setBoolean(KEY_NORMAL_METRIC_SWITCH, false);
        assertFalse(sampled(SettingFlagBaseKeys::isNormalMetricSwitchOn));

        RuntimeContext.sPhoneSuperLow = true;
        assertFalse(isHttpMetricSwitchOn() || isWsMetricSwitchOn() || isHttpErrorCollectSwitchOn());
        RuntimeContext.sPhoneSuperLow = false;
        assertFalse(isForceCloseReport());
        // Setting the debug-from-env flag to false forces reports closed, and that turns the three
        // switches off too.
        SettingFlags.setBoolean(KEY_DEBUG_MODE_FROM_ENV, false);
        assertTrue(isForceCloseReport());
        assertFalse(isHttpMetricSwitchOn() || isWsMetricSwitchOn() || isHttpErrorCollectSwitchOn());
    }
}
