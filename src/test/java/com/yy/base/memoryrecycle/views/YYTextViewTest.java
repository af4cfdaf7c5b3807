/*
 * Exercises YYTextView under Robolectric inside an Activity, using views built on an
 * AppCompat-themed context. Corner attributes turn a colour background into a rounded
 * GradientDrawable that mirrors in right-to-left locales. no_wrap_space narrows an unspecified
 * width to the widest line. Ellipsize survives detaching, and tags set off the main thread are
 * applied later. Resource backgrounds are dropped while the view is hidden or detached and
 * reloaded on demand. Views are attached to the root FrameLayout wherever attach state matters.
 */
package com.yy.base.memoryrecycle.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.yy.base.R;
import com.yy.base.env.RuntimeContext;
import com.yy.base.example.ExampleApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class YYTextViewTest {
    private Context ctx;
    private FrameLayout root;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RuntimeContext.sApplicationContext = activity.getApplicationContext();
        RuntimeContext.sIsDebuggable = false;
        ctx = new ContextThemeWrapper(activity, androidx.appcompat.R.style.Theme_AppCompat);
        root = new FrameLayout(ctx);
        activity.setContentView(root);
    }

    /**
     * Builds a red background with an 8dp radius overall and 2dp top-left and 4dp bottom-right
     * overrides; at the default density these dp values read back as equal pixel values.
     */
    private YYTextView rounded() {
        return new YYTextView(ctx, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "#ff0000")
                .addAttribute(R.attr.radius, "8dp").addAttribute(R.attr.top_left, "2dp")
                .addAttribute(R.attr.bottom_right, "4dp").build());
    }

    @Test
    public void radiusRoundsColourBackgroundAndSwapsInRtl() {
        YYTextView v = rounded();
        GradientDrawable g = (GradientDrawable) v.getBackground();
        assertEquals(Color.RED, g.getColor().getDefaultColor());
        // Corners go top-left, top-right, bottom-right, bottom-left, each as an x,y pair: 2,2 then
        // 8,8 then 4,4 then 8,8.
        assertArrayEquals(new float[]{2, 2, 8, 8, 4, 4, 8, 8}, g.getCornerRadii(), 0f);
        // Changing the colour keeps the rounded shape and its radii.
        v.setBackgroundColor(Color.BLUE);
        g = (GradientDrawable) v.getBackground();
        assertEquals(Color.BLUE, g.getColor().getDefaultColor());
        assertArrayEquals(new float[]{2, 2, 8, 8, 4, 4, 8, 8}, g.getCornerRadii(), 0f);

        Locale old = Locale.getDefault();
        // An Arabic default locale makes the view lay out right to left, so top_left lands on
        // top-right (2,2) and bottom_right on bottom-left (4,4).
        Locale.setDefault(new Locale("ar"));
        try {
            g = (GradientDrawable) rounded().getBackground();
            assertArrayEquals(new float[]{8, 8, 2, 2, 8, 8, 4, 4}, g.getCornerRadii(), 0f);
        } finally {
            // The default locale is JVM-wide, so it is restored even if the assertion fails.
            Locale.setDefault(old);
        }
    }

    @Test
    public void noWrapSpaceNarrowsUnspecifiedWidth() {
        YYTextView plain = new YYTextView(ctx, Robolectric.buildAttributeSet().build());
        YYTextView narrow = new YYTextView(ctx, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.no_wrap_space, "true").build());
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (YYTextView v : new YYTextView[]{plain, narrow}) {
            // The second line is longer than the first, so it sets the narrowed width.
            v.setText("bb\naaaaaaaa");
            // Under UNSPECIFIED, minWidth 500 wins for the plain view but not for the
            // no_wrap_space one.
            v.setMinWidth(500);
            v.setPadding(3, 0, 4, 0);
            v.measure(unspecified, unspecified);
        }
        assertEquals(500, plain.getMeasuredWidth());
        int widest = (int) Math.ceil(narrow.getLayout().getLineWidth(1));
        assertTrue(widest > narrow.getLayout().getLineWidth(0));
        // The expected width is the ceiling of the widest line plus left padding 3 and right
        // padding 4.
        assertEquals(widest + 7, narrow.getMeasuredWidth());
        // Under an AT_MOST spec the narrowing does not apply, and minWidth 500 holds.
        narrow.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), unspecified);
        assertEquals(500, narrow.getMeasuredWidth());
    }

    @Test
    public void ellipsizeRestoredOnAttachAndTagSetOnMainThread() throws Exception {
        YYTextView v = new YYTextView(ctx);
        v.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(v);
        // Detaching clears ellipsize, and re-attaching restores END.
        root.removeView(v);
        assertNull(v.getEllipsize());
        root.addView(v);
        assertEquals(TextUtils.TruncateAt.END, v.getEllipsize());

        // setTag from a background thread is not applied at once; it becomes visible only after
        // the main looper idles.
        Thread t = new Thread(() -> v.setTag(R.id.title, "late"));
        t.start();
        t.join();
        assertNull(v.getTag(R.id.title));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("late", v.getTag(R.id.title));
    }

    @Test
    public void resourceBackgroundReleasedWhileHiddenOrDetached() {
        YYTextView v = new YYTextView(ctx, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "@android:drawable/btn_default").build());
        root.addView(v);
        // getBackgroundInner shows what the view holds right now, without loading anything.
        assertNotNull(v.getBackgroundInner());
        root.removeView(v);
        assertNull(v.getBackgroundInner());
        assertNotNull(v.getBackground());      // loaded for the caller
        assertNull(v.getBackgroundInner());    // and released again
        root.addView(v);
        assertNotNull(v.getBackgroundInner());
        // Hiding releases the drawable just as detaching does, and showing the view again reloads
        // it.
        v.setVisibility(android.view.View.GONE);
        assertNull(v.getBackgroundInner());
        v.setVisibility(android.view.View.VISIBLE);
        assertNotNull(v.getBackgroundInner());

        // A background later set from a resource id is likewise released and then reloaded from
        // that id.
        v.setBackgroundResource(android.R.color.white);
        root.removeView(v);
        assertNull(v.getBackgroundInner());
        root.addView(v);
        assertEquals(Color.WHITE, ((ColorDrawable) v.getBackgroundInner()).getColor());

        // A drawable passed in directly has no resource id to reload from, and it stays held while
        // detached.
        ColorDrawable own = new ColorDrawable(Color.GREEN);
        v.setBackground(own);
        root.removeView(v);
        assertSame(own, v.getBackgroundInner());
    }
}
