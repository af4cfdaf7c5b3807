package com.yy.base.imageloader;

import android.content.ComponentCallbacks2;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.customcache.ImageCache;
import com.yy.base.logger.MLog;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 图片内存管理：一个共享的ImageCache，以及不可见时回收、可见时恢复ImageView的图片。
 * Called on the main thread (view and Application callbacks).
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    /**
     * Class initialisation reads sApplicationContext, so the first use must come after start-up
     * has set it.
     */
    private static final ImageCache sImageCache = new ImageCache(RuntimeContext.sApplicationContext);

    /**
     * A recycled view and the cache key its drawable waits under.
     */
    private static final Map<ImageView, String> sPendingKeys = new WeakHashMap<>();

    /**
     * Each recycle gets a fresh key, so a newer recycle never collides with an older cache entry.
     */
    private static int sKeySeq;

    /**
     * True while the loader itself sets a view's image, so onImageDrawableUpdated ignores it.
     */
    private static boolean sSelfSetting;

    /**
     * 清除图片内存缓存
     */
    public static void clearMemory() {
        sImageCache.cleanMemCache();
    }

    /**
     * From TRIM_MEMORY_MODERATE on (the process may soon be killed) the cache is cleared; lower
     * levels only trim it.
     */
    public static void trimMemory(int level) {
        MLog.info(TAG, "trimMemory level: %d", level);
        // TRIM_MEMORY_COMPLETE is also at or above MODERATE. UI_HIDDEN and the RUNNING_* levels
        // only halve the cache.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            sImageCache.cleanMemCache();
        } else {
            sImageCache.cleanHalfMemCache();
        }
    }

    /**
     * A view showing a BitmapDrawable hands it to the cache under a key of the view's and shows
     * nothing; recoveryByBeVisible gives it back while the cache still holds it.
     */
    public static void recycleByNotVisible(ImageView view) {
        if (view == null || !(view.getDrawable() instanceof BitmapDrawable)) {
            return;
        }
        BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
        // An earlier pending drawable of this view is dropped first, so each view has at most one
        // key.
        dropPending(view);
        String key = "recycle_" + (++sKeySeq);
        sImageCache.addBitmapToCache(key, drawable);
        sPendingKeys.put(view, key);
        // The null goes through setImageBySelf, so onImageDrawableUpdated does not drop the key
        // just stored.
        setImageBySelf(view, null);
    }

    /**
     * 恢复回收的图片
     */
    public static void recoveryByBeVisible(ImageView view) {
        if (view == null) {
            return;
        }
        // The key is removed even when the cache has already evicted the drawable.
        String key = sPendingKeys.remove(view);
        if (key == null) {
            return;
        }
        BitmapDrawable drawable = sImageCache.getBitmapFromMemCache(key);
        sImageCache.removeBitmapFromCache(key);
        // An evicted drawable leaves the view empty; the caller must load it again.
        if (drawable != null) {
            setImageBySelf(view, drawable);
        }
    }

    /**
     * An image set from outside replaces the recycled one, so that one is dropped.
     */
    public static void onImageDrawableUpdated(ImageView view, Drawable drawable) {
        if (sSelfSetting || view == null) {
            return;
        }
        dropPending(view);
    }

    private static void dropPending(ImageView view) {
        String key = sPendingKeys.remove(view);
        if (key != null) {
            sImageCache.removeBitmapFromCache(key);
        }
    }

    private static void setImageBySelf(ImageView view, Drawable drawable) {
        sSelfSetting = true;
        try {
            view.setImageDrawable(drawable);
        } finally {
            // The flag is reset even if setImageDrawable throws.
            sSelfSetting = false;
        }
    }
}
