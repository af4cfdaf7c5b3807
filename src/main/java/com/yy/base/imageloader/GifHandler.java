package com.yy.base.imageloader;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 动图控制：Animatable在其View显示时播放，不显示时停止。
 * Only animations this handler stopped are started again, so one-shot animations and ones the
 * caller stopped stay stopped. Called on the main thread.
 */
public class GifHandler {

    /**
     * Weak keys mean the set never keeps a dropped drawable alive.
     */
    private static final Set<Drawable> sStoppedByHandler =
            Collections.newSetFromMap(new WeakHashMap<Drawable, Boolean>());

    /**
     * The view is drawing its drawable, so an animation stopped while hidden runs again.
     */
    public static void onDraw(ImageView view, Drawable dr) {
        // isShown() also checks the parents and attachment, so a view under a hidden parent does
        // not resume.
        if (view.isShown()) {
            resume(dr);
        }
    }

    /**
     * An animation frame asked for a redraw: a view that is not shown (itself or a parent hidden,
     * or detached) stops the animation.
     */
    public static void invalidateDrawable(ImageView view, Drawable dr) {
        if (!view.isShown()) {
            pause(dr);
        }
    }

    public static void onVisibilityChanged(ImageView view, int visibility) {
        Drawable dr = view.getDrawable();
        // VISIBLE alone is not enough, because a hidden parent still stops the animation.
        if (visibility == View.VISIBLE && view.isShown()) {
            resume(dr);
        } else {
            pause(dr);
        }
    }

    private static void pause(Drawable dr) {
        // Only a running animation is recorded, so one stopped by its owner never enters the set.
        if (dr instanceof Animatable && ((Animatable) dr).isRunning()) {
            ((Animatable) dr).stop();
            sStoppedByHandler.add(dr);
        }
    }

    private static void resume(Drawable dr) {
        // remove() is false for drawables not in the set, so start() runs once per pause. A null
        // drawable fails the instanceof check.
        if (dr instanceof Animatable && sStoppedByHandler.remove(dr)) {
            ((Animatable) dr).start();
        }
    }
}
