/*
 * Checks how RecycleImageView recycles and recovers its drawable on detach, attach and window
 * visibility changes, and how it starts and stops an Animatable drawable. setUp builds a set-up
 * Activity whose FrameLayout holds the view showing image. It sets auto-recycle to 0 and empties
 * the ImageLoader cache. tearDown turns window-invisible recycling off and resets the setting, so
 * later tests start the same way. image and other are separate bitmaps, so assertSame shows which
 * one the view holds.
 */
package com.yy.base.imageloader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.yy.base.env.RuntimeContext;
import com.yy.base.example.ExampleApplication;
import com.yy.base.imageloader.ImageLoader;
import com.yy.base.utils.SettingFlags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class RecycleImageViewTest {
    private FrameLayout root;
    private RecycleImageView view;
    private BitmapDrawable image, other;

    @Before
    public void setUp() {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        RuntimeContext.sIsDebuggable = false;
        // With value 0, detaching recycles the drawable and attaching brings it back, as the first
        // test shows.
        SettingFlags.setIntValue("image_auto_recycle", 0);
        ImageLoader.clearMemory();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        view = new RecycleImageView(activity);
        image = bitmap(activity);
        other = bitmap(activity);
        view.setImageDrawable(image);
        root.addView(view);
    }

    @After
    public void tearDown() {
        RecycleImageView.setOpenWindowInvisibleRecycle(false, null);
        SettingFlags.setIntValue("image_auto_recycle", 0);
    }

    private static BitmapDrawable bitmap(Activity activity) {
        return new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
    }

    /**
     * Removing the view from its parent recycles the image and adding it back recovers it. A
     * drawable set while detached wins over recovery. With the setting at 2, a recycled image
     * stays null after attach.
     */
    @Test
    public void detachRecyclesAndAttachRecovers() {
        root.removeView(view);
        assertNull(view.getDrawable());
        root.addView(view);
        assertSame(image, view.getDrawable());

        root.removeView(view);
        view.setImageDrawable(other); // set meanwhile: not overwritten by recovery
        root.addView(view);
        assertSame(other, view.getDrawable());

        SettingFlags.setIntValue("image_auto_recycle", 2); // recovery closed in env-setting builds
        root.removeView(view);
        root.addView(view);
        assertNull(view.getDrawable());
    }

    /**
     * With window-invisible recycling on, the lambda decides whether onWindowInvisible may
     * recycle. recycleRes only recycles once the window has gone to the background, even though
     * the lambda refused.
     */
    @Test
    public void windowInvisibleRecycling() {
        final boolean[] agree = {false};
        // The lambda reads agree[0] each time it is asked, so flipping the array later changes its
        // answer.
        RecycleImageView.setOpenWindowInvisibleRecycle(true, v -> agree[0]);
        view.recycleRes(); // window in the foreground: kept
        assertSame(image, view.getDrawable());
        view.onWindowInvisible(); // the recycler refuses
        assertSame(image, view.getDrawable());
        view.recycleRes(); // window in the background
        assertNull(view.getDrawable());
        view.onWindowRealVisible();
        assertSame(image, view.getDrawable());

        agree[0] = true;
        // While forced, becoming visible does not recover the image; clearing the flag recovers it
        // at once.
        view.forceNotRecoverWhenWindowVisible(true);
        view.onWindowInvisible();
        assertNull(view.getDrawable());
        view.onWindowRealVisible();
        assertNull(view.getDrawable());
        view.forceNotRecoverWhenWindowVisible(false);
        assertSame(image, view.getDrawable());

        // A view reattached while its window is in the background stays empty until
        // onWindowRealVisible.
        root.removeView(view);
        view.onWindowInvisible();
        root.addView(view); // attached while the window is in the background: waits
        assertNull(view.getDrawable());
        view.onWindowRealVisible();
        assertSame(image, view.getDrawable());

        // A drawable set while the window is hidden is kept when the window shows again.
        view.onWindowInvisible();
        view.setImageDrawable(other);
        view.onWindowRealVisible();
        assertSame(other, view.getDrawable());
    }

    /**
     * The drawable records each start and stop in order. Hiding the view stops a running animation
     * and showing it restarts it. A draw after the parent turns visible restarts an animation
     * stopped while the parent was invisible. A stop made by the caller is not undone by later
     * visibility changes.
     */
    @Test
    public void animationRunsOnlyWhileShown() {
        Anim anim = new Anim();
        view.setImageDrawable(anim);
        anim.start();
        view.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        assertEquals("start stop start ", anim.calls.toString());

        root.setVisibility(View.INVISIBLE);
        view.invalidateDrawable(anim);
        root.setVisibility(View.VISIBLE);
        view.draw(new Canvas(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
        assertEquals("start stop start stop start ", anim.calls.toString());

        anim.stop(); // stopped by the caller: stays stopped
        view.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        assertEquals("start stop start stop start stop ", anim.calls.toString());
    }

    /**
     * An Animatable ColorDrawable that logs every start and stop call and keeps a running flag for
     * isRunning.
     */
    private static class Anim extends ColorDrawable implements Animatable {
        final StringBuilder calls = new StringBuilder();
        boolean running;

        public void start() { running = true; calls.append("start "); }

        public void stop() { running = false; calls.append("stop "); }

        public boolean isRunning() { return running; }
    }
}
