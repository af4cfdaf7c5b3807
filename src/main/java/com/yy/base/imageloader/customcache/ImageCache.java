/*
 * Keeps decoded BitmapDrawables in memory under string keys, inside a HotEndLruCache whose
 * capacity and entry sizes are both counted in kilobytes. AjaxImageCacheOption turns a share of
 * the heap limit into that capacity, and ImageCacheValue pairs each drawable with its rounded-up
 * kilobyte size. Entries whose bitmap is missing or recycled are refused on insert and dropped on
 * lookup, so callers only get drawables whose bitmap can still be drawn.
 */
package com.yy.base.imageloader.customcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import androidx.annotation.NonNull;

import com.yy.base.cache.lru.HotEndLruCache;
import com.yy.base.cache.lru.LruNode;
import com.yy.base.logger.MLog;

/**
 * <b>描述:内存缓存类。</b>
 */
public class ImageCache {

    // 内存缓存大小(KB)
    private int memCacheSize;
    /**
     * Built once by init; the getSize override makes eviction weigh entries by
     * ImageCacheValue.getSize rather than count them.
     */
    private HotEndLruCache<String, ImageCacheValue> mMemoryCache;

    /**
     * <b>描述: 初始化一个ImageCache </b>
     */
    public ImageCache(Context context) {
        this(context, new AjaxImageCacheOption());
    }

    /**
     * <b>描述: 初始化一个ImageCache</b>
     */
    public ImageCache(Context context, AjaxImageCacheOption imageCacheOption) {
        memCacheSize = imageCacheOption.memCacheSize;
        // memCacheSize must be assigned before init, which reads it once to size the cache; later
        // changes to the field do not resize it.
        init();
    }


    /**
     * <b>描述: 获取Bitmap占用的字节数</b>
     */
    private static int getBitmapSize(BitmapDrawable value) {
        Bitmap bitmap = value.getBitmap();
        // A recycled or absent bitmap counts as zero bytes, which makes addBitmapToCache skip it.
        if(bitmap==null || bitmap.isRecycled()){
            return 0;
        }

        // Both branches give the same figure: a 100x100 bitmap at four bytes per pixel has
        // rowBytes 400, so 400 * 100 = 40000.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }
        // Pre HC-MR1
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * <b>描述: 初始化缓存设置</b>
     */
    private void init() {
        mMemoryCache = new HotEndLruCache<String, ImageCacheValue>(memCacheSize, 0.5f) {
            @Override
            protected int getSize(ImageCacheValue value) {
                return value.getSize();
            }

            @Override
            protected void onNodeRemoved(boolean replaced, boolean manually, @NonNull LruNode<String, ImageCacheValue> node) {
                // Eviction only logs; nothing is recycled here, so callers still holding the
                // drawable are unaffected.
                MLog.debug("ImageCache", "onNodeRemoved replaced: %b, key: %s", replaced, node.key);
            }
        };

    }


    /**
     * <b>描述: 添加到内存缓存</b>
     */
    public void addBitmapToCache(final String data, BitmapDrawable value) {
        if (data == null || value == null) {
            return;
        }

        try {
            // Add to memory cache
            final ImageCacheValue cacheValue = new ImageCacheValue(value);
            // Zero size means the bitmap was null or recycled, so it is not cached.
            if (cacheValue.getSize() <= 0) {
                MLog.debug("ImageCache", "addBitmapToCache ignore, cacheValue size is less than zero");
                return;
            }

            if (mMemoryCache != null) {
                mMemoryCache.put(data, cacheValue);
            }
        } catch (Exception ex) {
            MLog.error("ImageCache", "addBitmapToCache error", ex);
        }
    }

    /**
     * <b>描述: 在内存缓存中移除缓存</b>
     */
    public void removeBitmapFromCache(String data) {
        try {
            if (mMemoryCache != null) {
                mMemoryCache.remove(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * <b>描述: 在内存中读取缓存</b>
     */
    public BitmapDrawable getBitmapFromMemCache(String data) {
        ImageCacheValue cacheValue = null;
        if (mMemoryCache != null) {
            cacheValue = mMemoryCache.get(data);
        }
        if (cacheValue == null) {
            return null;
        }
        BitmapDrawable drawable = cacheValue.getData();
        if (drawable == null) {
            return null;
        }
        // A bitmap recycled after it was cached is removed here and reported as a miss, so the
        // caller sees null just as for an absent key.
        if (drawable.getBitmap() == null || drawable.getBitmap().isRecycled()) {
            // 缓存中的Bitmap已被回收，移除该缓存
            removeBitmapFromCache(data);
            return null;
        }
        return drawable;
    }

    /**
     * <b>描述:清除内存缓存</b>
     */
    public void cleanMemCache() {
        try {
            MLog.debug("ImageCache", "clear");
            mMemoryCache.clear();
        } catch (Exception e) {
            MLog.error("ImageCache", "cleanMemCache error:" + mMemoryCache.size());
        }

    }

    /**
     * 裁剪内存缓存：缓存较大时裁剪到一半，否则裁剪到三分之一。
     */
    public void cleanHalfMemCache() {
        try {
            MLog.debug("ImageCache", "cleanHalfMemCache");
            // For example, a size of 15360 trims to 7680, while 9000 trims to 3000. Only the three
            // caught error types are swallowed; any other exception propagates.
            if (mMemoryCache.size() > 12 * 1024) {
                mMemoryCache.trimTo(mMemoryCache.size() / 2);
            }else{
                //裁剪到1/3
                mMemoryCache.trimTo(mMemoryCache.size() / 3);
            }
        } catch (IllegalStateException e) {
            MLog.info("ImageCache", "error:" + (mMemoryCache != null ? mMemoryCache.size() : "0"));
        } catch (IllegalAccessError e) {
            MLog.info("ImageCache", "error:" + (mMemoryCache != null ? mMemoryCache.size() : "0"));
        } catch (NoSuchMethodError e) {
            MLog.info("ImageCache", "error:" + (mMemoryCache != null ? mMemoryCache.size() : "0"));
        }
    }

    public static class AjaxImageCacheOption {

        public final static int DEFAULT_MEM_CACHE_SIZE = 10 * 1024;
        /**
         * Upper bound, in kilobytes, on the computed cache size: 15*1024 on APIs after
         * KITKAT_WATCH, otherwise 10*1024.
         */
        public final static int DEFAULT_MAX_MEM_CACHE_SIZE = (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) ? 15 * 1024 : 10 * 1024;

        private int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
        private int maxMemCacheSize = DEFAULT_MAX_MEM_CACHE_SIZE;

        public AjaxImageCacheOption() {
            // Runs with the default maxMemCacheSize, so a later setMaxMemorySize only takes effect
            // if setMemCacheSizePercent is called again after it.
            setMemCacheSizePercent(0.1f);
        }

        public void setMaxMemorySize(int maxMemorySize) {
            this.maxMemCacheSize = maxMemorySize;
        }

        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.05f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.05 and 0.8 (inclusive)");
            }
            // Converts bytes to kilobytes and caps the result: with a 268435456-byte heap limit
            // and 0.1, round(26843545.6 / 1024) = 26214, so the cap of 15360 wins on newer APIs.
            memCacheSize = Math.min(Math.round(percent
                    * Runtime.getRuntime().maxMemory() / 1024), maxMemCacheSize);
        }
    }

    public static class ImageCacheValue {

        private int mSize;

        private BitmapDrawable mData;

        ImageCacheValue(BitmapDrawable data) {
            mData = data;
            mSize = getBitmapSize(data);
            if (mSize > 0) {
                // Bytes become kilobytes rounded up, with a floor of 1: 1000 bytes gives 1, 40000
                // bytes gives ceil(39.06) = 40, and 0 stays 0.
                mSize = Math.max(1, (int) Math.ceil(mSize / 1024.0f));
            }
        }

        public int getSize() {
            return mSize;
        }

        public BitmapDrawable getData() {
            return mData;
        }
    }

}
