/*
 * Runs under Robolectric at xhdpi density and checks DrawableUtil in three ways: it loads a
 * framework colour as a ColorDrawable, it throws NotFoundException for an unknown id, and it
 * builds a GradientDrawable with a fill colour from either a single dp radius or a per-corner
 * array.
 */
package com.yy.base.memoryrecycle.drawablerecycle;

import static org.junit.Assert.*;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;

import com.yy.base.env.RuntimeContext;
import com.yy.base.example.ExampleApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, qualifiers = "xhdpi")
public class DrawableUtilTest {

    @Test
    public void drawablesFromResourcesAndRoundShapes() {
        // The test relies on this static context holding the application, so it is set before any
        // DrawableUtil call.
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        assertEquals(Color.WHITE, ((ColorDrawable) DrawableUtil.getDrawable(android.R.color.white)).getColor());
        // No resource sits behind this id, so the call is expected to throw rather than return
        // null.
        assertThrows(Resources.NotFoundException.class, () -> DrawableUtil.getDrawable(0x7f7fffff));

        GradientDrawable dp = DrawableUtil.getRoundDrawable(8, Color.RED);
        // At xhdpi one dp is two pixels, so the 8 dp radius reads back as 16 px.
        assertEquals(16f, dp.getCornerRadius(), 0f);
        assertEquals(Color.RED, dp.getColor().getDefaultColor());

        float[] px = {1, 1, 2, 2, 3, 3, 4, 4};
        GradientDrawable g = DrawableUtil.getRoundDrawable(px, Color.BLUE);
        // The array form is taken as pixels, two values per corner, and comes back unchanged.
        assertArrayEquals(px, g.getCornerRadii(), 0f);
        assertEquals(Color.BLUE, g.getColor().getDefaultColor());
    }
}
