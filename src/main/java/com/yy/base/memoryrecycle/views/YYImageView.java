/*
 * Ties the view's attach, detach, visibility and background calls to DrawableRecycler, which drops
 * a resource background while the view is detached or hidden and loads it again from its id.
 * mIsAttachToWindow is the attach state the recycler reads through isAttachToWindow.
 * mSettingDrawable is true while a background setter runs, so getBackground skips the recycler
 * hooks then. setBackgroundToNull and getBackgroundInner call super directly, so the recycler can
 * change or read the background without its own hooks firing.
 */
package com.yy.base.memoryrecycle.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.yy.base.memoryrecycle.drawablerecycle.DrawableRecycler;

/**
 * ImageView whose resource background is released and reloaded by DrawableRecycler, with hooks
 * for subclasses that recycle their image.
 */
public class YYImageView extends AppCompatImageView implements IRecycleView {

    protected boolean mIsAttachToWindow;
    private boolean mSettingDrawable;

    /**
     * With no AttributeSet there is no XML background to record; only a later
     * setBackgroundResource gives this view a record.
     */
    public YYImageView(Context context) {
        super(context);
    }

    public YYImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DrawableRecycler.onAttributesUpdated(context, this, attrs);
    }

    public YYImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        DrawableRecycler.onAttributesUpdated(context, this, attrs);
    }

    /**
     * 当前图片，不经过任何回收逻辑
     */
    public Drawable getImageDrawableInner() {
        return super.getDrawable();
    }

    /**
     * 所在window变为可见时回调，子类可在此恢复图片
     */
    public void onWindowRealVisible() {
    }

    /**
     * 所在window变为不可见时回调，子类可在此回收图片
     */
    public void onWindowInvisible() {
    }

    /**
     * 回收资源，子类实现
     */
    public void recycleRes() {
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        DrawableRecycler.onVisibilityChanged(this, visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        mIsAttachToWindow = true;
        super.onAttachedToWindow();
        DrawableRecycler.onAttachedToWindow(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        mIsAttachToWindow = false;
        super.onDetachedFromWindow();
        DrawableRecycler.onDetachedFromWindow(this);
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        mSettingDrawable = true;
        DrawableRecycler.onBackgroundUpdated(this, drawable);
        super.setBackgroundDrawable(drawable);
        mSettingDrawable = false;
    }

    @Override
    public void setBackgroundResource(int resId) {
        mSettingDrawable = true;
        // Marks the record pending before super runs, so the Drawable that View then passes to
        // setBackgroundDrawable keeps the record instead of dropping it.
        DrawableRecycler.onBackgroundUpdated(this, resId);
        super.setBackgroundResource(resId);
        mSettingDrawable = false;
    }

    @Override
    public Drawable getBackground() {
        // A released background is loaded before this read and released again after it unless the
        // view is attached and visible, so the caller gets the real Drawable.
        if (!mSettingDrawable) {
            DrawableRecycler.onGetBackground(this);
        }
        Drawable drawable = super.getBackground();
        if (!mSettingDrawable) {
            DrawableRecycler.onGetBackgroundEnd(this);
        }
        return drawable;
    }

    @Override
    public void setBackgroundToNull() {
        // Calls super's setter, not this class's override, so neither onBackgroundUpdated nor
        // mSettingDrawable is touched.
        super.setBackgroundDrawable(null);
    }

    @Override
    public Drawable getBackgroundInner() {
        return super.getBackground();
    }

    @Override
    public boolean isAttachToWindow() {
        return mIsAttachToWindow;
    }

    @Override
    public boolean closeAutoRecycleDrawables() {
        // False lets DrawableRecycler release the background; a subclass returning true keeps it
        // loaded.
        return false;
    }
}
