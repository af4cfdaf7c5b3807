package com.yy.base.memoryrecycle.views;

import android.graphics.drawable.Drawable;

/**
 * A view whose resource background DrawableRecycler may release and reload.
 */
public interface IRecycleView {

    /**
     * Drops the background without passing through the view's own background setters.
     */
    void setBackgroundToNull();

    /**
     * The current background, read without DrawableRecycler's hooks.
     */
    Drawable getBackgroundInner();

    /**
     * DrawableRecycler reloads on visibility only while this is true.
     */
    boolean isAttachToWindow();

    /**
     * True keeps the background loaded whatever the view's state.
     */
    boolean closeAutoRecycleDrawables();
}
