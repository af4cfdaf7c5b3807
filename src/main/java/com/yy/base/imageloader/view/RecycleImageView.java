/*
 * An ImageView that lets ImageLoader release its image when it leaves the window or its window
 * goes to the background, and restore it when it returns. Per-view flags choose whether detaching
 * or window invisibility may recycle, while a static switch and IWindowInvisibleRecycler, shared
 * by all instances, gate the window-invisible path. mIsWindowInForeground records the last window
 * state so repeated visible or invisible callbacks act once, and detaching resets it to
 * foreground. Drawing, invalidation and visibility changes are also forwarded to GifHandler.
 */
package com.yy.base.imageloader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import com.yy.base.env.RuntimeContext;
import com.yy.base.imageloader.GifHandler;
import com.yy.base.imageloader.ImageLoader;
import com.yy.base.logger.MLog;
import com.yy.base.memoryrecycle.views.YYImageView;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.SystemUtils;
import com.yy.base.utils.ThrowUtils;

public class RecycleImageView extends YYImageView {

    /**
     * Consulted by onWindowInvisible, after the per-view flag and static switch pass, to veto
     * recycling for one view.
     */
    public interface IWindowInvisibleRecycler {
        /**
         * @param imageView
         * @return true表示可以回收该图片，false不回收
         */
        boolean canRecycle(RecycleImageView imageView);
    }

    private boolean mRecycleWhenDetach = true;

    private boolean mCanRecycleWhenWindowInvisible = true;

    /**
     * 是否自动转换webp格式的url
     */
    private boolean mAutoUseWebp = true;

    /**
     * window是否可见
     */
    private boolean mIsWindowInForeground = true;

    /**
     * Set by forceNotRecoverWhenWindowVisible; blocks recovery in onWindowRealVisible and is
     * cleared on detach.
     */
    private boolean mForceNotRecoveryWhenWindowVisible = false;

    /**
     * 打开窗口不可见的回收策略
     */
    private static boolean sOpenWindowInvisibleRecycle = false;

    /**
     * 可自定义窗口不可见的时候回收策略
     */
    private static IWindowInvisibleRecycler sWindowInvisibleRecycler;

    public RecycleImageView(Context context) {
        super(context);
    }

    public RecycleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecycleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mRecycleWhenDetach) {
            ImageLoader.recycleByNotVisible(this);
        }
        super.onDetachedFromWindow();
        //重置window可见状态
        mIsWindowInForeground = true;
        mForceNotRecoveryWhenWindowVisible = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Recovery is skipped only when the view attaches while its window is in the background
        // and window-invisible recycling is fully enabled; onWindowRealVisible then restores the
        // image once the window shows.
        if (mIsWindowInForeground
                || !sOpenWindowInvisibleRecycle
                || sWindowInvisibleRecycler == null) {
            if (!closeRecovery()) {
                ImageLoader.recoveryByBeVisible(this);
            }
        }
    }


    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        ImageLoader.onImageDrawableUpdated(this, drawable);
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        super.setBackgroundDrawable(d);
    }

    public void setRecycleWhenDetach(boolean recycle) {
        mRecycleWhenDetach = recycle;
    }

    public void setCanRecycleWhenWindowInvisible(boolean recycle) {
        mCanRecycleWhenWindowInvisible = recycle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In release builds on Lollipop and later, a failure in super.onDraw is logged instead of
        // crashing; debug builds let it propagate.
        if (!RuntimeContext.sIsDebuggable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                super.onDraw(canvas);
            } catch (Exception e) {
                MLog.error(this, e);
            }
        } else {
            super.onDraw(canvas);
        }
        // GifHandler still gets the drawable even if super.onDraw failed.
        Drawable dr = getImageDrawableInner();
        GifHandler.onDraw(this, dr);
    }

    @Override
    public void invalidateDrawable(Drawable dr) {
        try {
            super.invalidateDrawable(dr);
        } catch (Exception e) {
            // Release builds swallow the exception and continue to GifHandler; debug builds pass
            // it to ThrowUtils.throwException.
            if (RuntimeContext.sIsDebuggable) {
                ThrowUtils.throwException(e);
            }
        }
        GifHandler.invalidateDrawable(this, dr);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        GifHandler.onVisibilityChanged(this, visibility);
    }

    @Override
    public void onWindowRealVisible() {
        // Acts only on an invisible-to-visible transition, so repeated visible callbacks do
        // nothing.
        if (mIsWindowInForeground) {
            return;
        }
        mIsWindowInForeground = true;
        // A detached view only has its state updated; its recovery goes through
        // onAttachedToWindow.
        if (mIsAttachToWindow) {
            if (mForceNotRecoveryWhenWindowVisible || closeRecovery()) {
                if (RuntimeContext.sIsDebuggable) {
                    MLog.debug("RecycleImageView", "not recover by ForceNotRecovery:%s", this);
                }
            } else {
                ImageLoader.recoveryByBeVisible(this);
            }
        }
    }

    @Override
    public void onWindowInvisible() {
        if (!mIsWindowInForeground) {
            return;
        }
        mIsWindowInForeground = false;
        // The state change is recorded even when recycling is off, so the next onWindowRealVisible
        // still sees a transition and recovers.
        if (mCanRecycleWhenWindowInvisible
                && sOpenWindowInvisibleRecycle
                && sWindowInvisibleRecycler != null) {
            if (sWindowInvisibleRecycler.canRecycle(this)) {
                ImageLoader.recycleByNotVisible(this);
            }
        }
    }

    @Override
    public void recycleRes() {
        // Recycles only while the window is in the background, checking just the per-view flag and
        // not the static switch.
        if (mIsWindowInForeground) {
            return;
        }
        if (mCanRecycleWhenWindowInvisible) {
            ImageLoader.recycleByNotVisible(this);
        }
    }

    @Override
    public boolean closeAutoRecycleDrawables() {
        return false;
    }

    /**
     * 是否自动转换webp格式的url，默认为true
     */
    public boolean autoTransformToWebp() {
        return mAutoUseWebp;
    }

    /**
     * 设置是否自动转换webp格式的url，默认为true
     */
    public boolean setAutoTransformToWebpFlag(boolean autoUseWebp) {
        mAutoUseWebp = autoUseWebp;
        return mAutoUseWebp;
    }

    /**
     * 设置window重新可见时是否强制不恢复图片
     */
    public void forceNotRecoverWhenWindowVisible(boolean isForceNotRecovery) {
        mForceNotRecoveryWhenWindowVisible = isForceNotRecovery;
        //取消强制时，若仍在前台且已挂在window上，则立即恢复
        if (!isForceNotRecovery
                && mIsWindowInForeground
                && mIsAttachToWindow) {
            if (!closeRecovery()) {
                ImageLoader.recoveryByBeVisible(this);
            }
        }
    }

    /**
     * Recovery is blocked only when SystemUtils.isShowEnvSetting() is true and the
     * image_auto_recycle flag equals 2; the flag defaults to 0, and layout-editor previews never
     * block.
     */
    private boolean closeRecovery() {
        if (isInEditMode()) {
            return false;
        }
        if (SystemUtils.isShowEnvSetting()) {
            return SettingFlags.getIntValue("image_auto_recycle", 0) == 2;
        }
        return false;
    }

    /**
     * 开启或者关闭Window不可见时候的回收机制
     *
     * @param open
     * @param recycler
     */
    public static void setOpenWindowInvisibleRecycle(boolean open, IWindowInvisibleRecycler recycler) {
        // Static, so it changes the policy for every instance; onWindowInvisible recycles only
        // when open is true and recycler is non-null.
        sOpenWindowInvisibleRecycle = open;
        sWindowInvisibleRecycler = recycler;
    }

    public static boolean isWindowInvisibleRecycleOpened() {
        return sOpenWindowInvisibleRecycle;
    }
}
