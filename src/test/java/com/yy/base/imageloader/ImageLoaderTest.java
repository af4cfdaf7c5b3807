/*
 * Checks how ImageLoader's cache of recycled images reacts to the app's memory callbacks. In each
 * round, three views hand over their images with recycleByNotVisible and then a callback fires.
 * The recovered helper reports which views got their drawable back through recoveryByBeVisible.
 * setUp marks an Activity as started, because the last round shows the callbacks free nothing
 * otherwise, and empties the cache. tearDown restores the earlier flag.
 */
package com.yy.base.imageloader;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.yy.base.env.RuntimeContext;
import com.yy.base.example.ExampleApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ImageLoaderTest {
    /**
     * The ExampleApplication Robolectric created, so its memory callbacks pass through the
     * library's route.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ImageView[] views = new ImageView[3];
    private boolean activityStarted;

    @Before
    public void setUp() {
        RuntimeContext.sApplicationContext = app;
        // Saved so tearDown can put back whatever value was there before this test.
        activityStarted = RuntimeContext.sIsActivityStarted;
        RuntimeContext.sIsActivityStarted = true;
        ImageLoader.clearMemory();
    }

    @After
    public void tearDown() {
        RuntimeContext.sIsActivityStarted = activityStarted;
    }

    /** Three views hand their 1 KB images to ImageLoader's cache, oldest first. */
    private void recycleAll() {
        for (int i = 0; i < views.length; i++) {
            views[i] = new ImageView(app);
            views[i].setImageDrawable(new BitmapDrawable(app.getResources(),
                    Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
            ImageLoader.recycleByNotVisible(views[i]);
        }
    }

    /** "1" for each view that gets its image back. */
    private String recovered() {
        StringBuilder sb = new StringBuilder();
        for (ImageView view : views) {
            ImageLoader.recoveryByBeVisible(view);
            sb.append(view.getDrawable() != null ? 1 : 0);
        }
        return sb.toString();
    }

    @Test
    public void lowMemoryEmptiesAndTrimMemoryTrimsTheCache() {
        recycleAll();
        app.onLowMemory();
        assertEquals("000", recovered());

        recycleAll();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // RUNNING_LOW trims rather than empties: of three 1 KB images only the newest, the third
        // view's, is still recovered.
        assertEquals("001", recovered());

        recycleAll();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertEquals("000", recovered());

        // The same two callbacks that emptied the cache above now leave all three images, so
        // "111".
        RuntimeContext.sIsActivityStarted = false; // before any Activity: nothing is freed
        recycleAll();
        app.onLowMemory();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertEquals("111", recovered());
    }
}
