package com.yy.base.memoryrecycle.drawablerecycle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.yy.base.memoryrecycle.views.IRecycleView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Releases a view's background that came from a resource id (XML android:background or
 * setBackgroundResource) while the view is detached or not visible, and loads it again from the
 * id when the view is attached and visible, or for the length of a getBackground() call. A
 * background set as a Drawable is never released. Views call these hooks on the main thread.
 */
public class DrawableRecycler {

    /**
     * A one-entry array, hence index 0 in getResourceId.
     */
    private static final int[] BACKGROUND_ATTR = {android.R.attr.background};

    /** Only views whose background came from a resource id have a record. */
    private static final Map<View, Record> sRecords = new WeakHashMap<>();

    /** True while the recycler sets a background itself, so its own sets are not taken as the caller's. */
    private static boolean sSelfSetting;

    private static class Record {
        final int resId;
        boolean released;
        /** setBackgroundResource is under way: the Drawable set next is the one loaded from resId. */
        boolean pending;
        /** Loaded again only for a getBackground() call. */
        boolean tempLoaded;

        Record(int resId) {
            this.resId = resId;
        }
    }

    public static <V extends View & IRecycleView> void onAttributesUpdated(Context context, V view, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, BACKGROUND_ATTR);
        // 0 when no background is set or it is not a resource reference.
        int resId = a.getResourceId(0, 0);
        a.recycle();
        // A literal color has no id and is kept like a Drawable.
        if (resId != 0) {
            // Replaces any earlier record for the view.
            sRecords.put(view, new Record(resId));
        }
    }

    /** Called before the view's setBackgroundDrawable; View.setBackgroundResource also ends up here. */
    public static <V extends View & IRecycleView> void onBackgroundUpdated(V view, Drawable drawable) {
        if (sSelfSetting) {
            return;
        }
        Record r = sRecords.get(view);
        if (r == null) {
            return;
        }
        // This is the Drawable loaded by View.setBackgroundResource, so the record stays.
        if (r.pending) {
            r.pending = false;
        } else {
            // A Drawable from the caller: the record is dropped, so this background is never
            // released.
            sRecords.remove(view);
        }
    }

    /** Called before the view's setBackgroundResource. */
    public static <V extends View & IRecycleView> void onBackgroundUpdated(V view, int resId) {
        if (sSelfSetting) {
            return;
        }
        // The old record is dropped even for the same id. A resId of 0 clears the background, so
        // it gets no record.
        Record old = sRecords.remove(view);
        if (resId == 0) {
            return;
        }
        if (old != null && old.resId == resId && view.getBackgroundInner() != null) {
            // View skips an id it already shows; dropping it first makes View load it again, so the
            // Drawable update that clears `pending` always follows.
            setToNull(view);
        }
        Record r = new Record(resId);
        // pending stays set until View's own setBackgroundDrawable call clears it.
        r.pending = true;
        sRecords.put(view, r);
    }

    public static <V extends View & IRecycleView> void onVisibilityChanged(V view, int visibility) {
        // Both INVISIBLE and GONE release the background.
        if (visibility != View.VISIBLE) {
            release(view);
        } else if (view.isAttachToWindow()) {
            reload(view);
        }
    }

    public static <V extends View & IRecycleView> void onAttachedToWindow(V view) {
        // Attached while INVISIBLE or GONE stays released.
        if (view.getVisibility() == View.VISIBLE) {
            reload(view);
        }
    }

    public static <V extends View & IRecycleView> void onDetachedFromWindow(V view) {
        release(view);
    }

    /** Before a getBackground() read: a released background is loaded for the caller. */
    public static <V extends View & IRecycleView> void onGetBackground(V view) {
        Record r = sRecords.get(view);
        // Ignored during the recycler's own sets: View reads the background back (outline) while setting it.
        if (sSelfSetting || r == null || !r.released) {
            return;
        }
        reload(view);
        // Set after reload(), so onGetBackgroundEnd knows to release it again.
        r.tempLoaded = true;
    }

    /** After a getBackground() read: a background loaded only for it is released again unless the view is now shown. */
    public static <V extends View & IRecycleView> void onGetBackgroundEnd(V view) {
        Record r = sRecords.get(view);
        if (sSelfSetting || r == null || !r.tempLoaded) {
            return;
        }
        r.tempLoaded = false;
        // A view that became shown during the read keeps the background loaded.
        if (!view.isAttachToWindow() || view.getVisibility() != View.VISIBLE) {
            release(view);
        }
    }

    private static <V extends View & IRecycleView> void release(V view) {
        Record r = sRecords.get(view);
        // Already released is a no-op. closeAutoRecycleDrawables() true keeps the background.
        if (r == null || r.released || view.closeAutoRecycleDrawables()) {
            return;
        }
        r.released = true;
        setToNull(view);
    }

    private static <V extends View & IRecycleView> void reload(V view) {
        Record r = sRecords.get(view);
        if (r == null || !r.released) {
            return;
        }
        // Marked first, so a getBackground() made while the view sets it sees it loaded.
        r.released = false;
        sSelfSetting = true;
        try {
            // This goes through the view's override; its onBackgroundUpdated hook returns early on
            // sSelfSetting, so the record survives.
            view.setBackgroundResource(r.resId);
        } finally {
            sSelfSetting = false;
        }
    }

    private static void setToNull(IRecycleView view) {
        sSelfSetting = true;
        try {
            view.setBackgroundToNull();
        } finally {
            // Reset even if the view throws.
            sSelfSetting = false;
        }
    }
}
