/*
 * Exercises ScreenUtils on a 440 dpi landscape screen of 640 by 360 dp. It covers pixel metrics
 * and dip rounding, orientation locking, time formatting, a view's on-screen point in
 * left-to-right and right-to-left locales, and notch detection. ScreenUtils is a singleton, so
 * setUp points it at this test's application and clears its status bar bridge before each test.
 */
package com.yy.base.utils;

import static com.yy.base.utils.ScreenUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.yy.base.env.RuntimeContext;
import com.yy.base.example.ExampleApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, qualifiers = "w640dp-h360dp-land-440dpi")
public class ScreenUtilsTest {
    private ScreenUtils mScreen;
    private Activity mActivity;

    @Before
    public void setUp() {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        mScreen = ScreenUtils.getInstance();
        mScreen.init(RuntimeContext.sApplicationContext); // may hold an earlier test's screen
        // Clearing the bridge keeps one left by an earlier test from deciding hasNotch.
        mScreen.setIStatusBarBridge(null);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void metricsTakeWidthAsShortSideAndRoundDip() {
        // 440 dpi gives a density of 2.75, so the 360 dp short side is 990 px and the 640 dp long
        // side 1760 px, though the screen is landscape.
        assertEquals(990, mScreen.getWidthPixels());
        assertEquals(1760, mScreen.getHeightPixels());
        assertEquals(28, mScreen.dip2px(10)); // 27.5
        assertEquals(3, mScreen.px2dip(8)); // 2.9
    }

    @Test
    public void lockScreenMapsBackToRotation() {
        for (int rotation : new int[]{Rotate_LandScape, Rotate_ReversePortrait, Rotate_ReverseLandScape, Rotate_Portrait}) {
            assertTrue(lockScreen(mActivity, rotation, true));
            assertEquals(rotation, getTransformScreenOrientation(mActivity));
        }
        // Unlocking leaves the orientation unspecified whatever rotation is passed.
        assertTrue(lockScreen(mActivity, Rotate_Portrait, false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, getTransformScreenOrientation(mActivity));
    }

    @Test
    public void timeParseGivesMinutesAndRoundedSeconds() {
        // 5600 ms is 5.6 s, rounded to 6; 754400 ms is 12 min 34.4 s; 59600 ms rounds to 60 s,
        // which carries into the minutes.
        assertEquals("00:06", timeParse(5_600));
        assertEquals("12:34", timeParse(754_400));
        assertEquals("01:00", timeParse(59_600));
    }

    @Test
    public void viewPointDropsStatusBarAndMirrorsInRtl() {
        FrameLayout root = new FrameLayout(mActivity);
        View view = new View(mActivity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(200, 100);
        lp.leftMargin = 100;
        lp.topMargin = 300;
        root.addView(view, lp);
        mActivity.setContentView(root);
        // Runs the pending layout so the view has a place in the window.
        shadowOf(Looper.getMainLooper()).idle();
        int[] window = new int[2];
        view.getLocationInWindow(window);
        // The expected point is the view's centre (half of 200 wide, half of 100 high) with the
        // status bar height taken off its y.
        int y = window[1] - SystemUtils.getStatusBarHeight(mActivity) + 50;
        // Holds only when the status bar is taller than 50 px, so the expected y really differs
        // from the plain centre.
        assertTrue(y < window[1]);

        int[] point = new int[2];
        mScreen.getViewPoint(view, false, point);
        assertArrayEquals(new int[]{window[0] + 100, y}, point);
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            mScreen.getViewPoint(view, false, point);
            // In an Arabic (right-to-left) locale x is moved back by the 990 px screen width;
            // passing true keeps the left-to-right x.
            assertArrayEquals(new int[]{window[0] - 990 + 100, y}, point);
            mScreen.getViewPoint(view, true, point);
            assertEquals(window[0] + 100, point[0]);
        } finally {
            // The default locale is process-wide, so it is put back even when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void notchNeedsBridgeAndVendorFeature() {
        ShadowBuild.setManufacturer("OPPO");
        shadowOf(mActivity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertFalse(mScreen.hasNotch(mActivity));
        mScreen.setIStatusBarBridge(() -> true);
        assertTrue(mScreen.hasNotch(mActivity));
        mScreen.setIStatusBarBridge(null);
    }
}
