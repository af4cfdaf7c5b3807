/*
 * Exercises ImageCache's memory cache: which entries are evicted when it is full, the half and
 * full clean calls, and the bounds on the memory percentage option. Each test builds its own cache
 * from an option with a maximum size in KB and an 80% memory share. It adds ARGB_8888 bitmaps of a
 * chosen side, then reads back a 0/1 string of which keys are still held.
 */
package com.yy.base.imageloader.customcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.yy.base.example.ExampleApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ImageCacheTest {

    /**
     * maxKb is handed to setMaxMemorySize; the tests use 10 KB and 20 * 1024 KB.
     */
    private static ImageCache cache(int maxKb) {
        ImageCache.AjaxImageCacheOption option = new ImageCache.AjaxImageCacheOption();
        option.setMaxMemorySize(maxKb);
        option.setMemCacheSizePercent(0.8f);
        return new ImageCache(RuntimeEnvironment.getApplication(), option);
    }

    /** Adds one image per key, side x side ARGB (16 is 1 KB, 32 is 4 KB). */
    private static void add(ImageCache cache, int side, String... keys) {
        for (String key : keys) {
            cache.addBitmapToCache(key, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                    Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)));
        }
    }

    /** "1" for each key the cache gives back. */
    private static String held(ImageCache cache, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(cache.getBitmapFromMemCache(key) != null ? 1 : 0);
        }
        return sb.toString();
    }

    @Test
    public void evictsTheColdEndAndKeepsAReadEntryHot() {
        ImageCache cache = cache(10);
        add(cache, 32, "a", "b");
        // Reading a twice moves it to the hot end, so the overflow below evicts b and c before it.
        held(cache, "a", "a");
        add(cache, 32, "c", "d"); // 16 KB > 10: b, then c (not the hot a) go
        assertEquals("1001", held(cache, "a", "b", "c", "d"));

        // A recycled bitmap counts as absent: after recycle, the lookup of d returns null.
        cache.getBitmapFromMemCache("d").getBitmap().recycle();
        assertEquals("0", held(cache, "d"));
    }

    @Test
    public void cleanAndTrim() {
        ImageCache cache = cache(10);
        add(cache, 16, "a", "b", "c");
        cache.cleanHalfMemCache(); // 3 KB, under 12 MB: trimmed to a third, the newest stays
        assertEquals("001", held(cache, "a", "b", "c"));
        cache.cleanMemCache();
        assertEquals("0", held(cache, "c"));

        // A 1024-side ARGB image is 4 MB, so four of them make 16 MB. That fits the 20 MB cache
        // but is over the 12 MB line, so cleanHalfMemCache keeps the newer half, c and d.
        cache = cache(20 * 1024);
        add(cache, 1024, "a", "b", "c", "d"); // 4 x 4 MB, over 12 MB: trimmed to half
        cache.cleanHalfMemCache();
        assertEquals("0011", held(cache, "a", "b", "c", "d"));
    }

    /**
     * Both ends, 0.05 and 0.8, are accepted; values just outside them, 0.04 and 0.81, throw
     * IllegalArgumentException.
     */
    @Test
    public void memCacheSizePercentBounds() {
        ImageCache.AjaxImageCacheOption option = new ImageCache.AjaxImageCacheOption();
        option.setMemCacheSizePercent(0.05f);
        option.setMemCacheSizePercent(0.8f);
        assertThrows(IllegalArgumentException.class, () -> option.setMemCacheSizePercent(0.04f));
        assertThrows(IllegalArgumentException.class, () -> option.setMemCacheSizePercent(0.81f));
    }
}
