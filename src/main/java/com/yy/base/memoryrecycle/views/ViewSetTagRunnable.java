package com.yy.base.memoryrecycle.views;

import android.view.View;

/**
 * Sets a keyed tag on a view when run (used to move setTag onto the main thread).
 */
public class ViewSetTagRunnable implements Runnable {

    private final View mView;
    private final int mKey;
    private final Object mTag;

    public ViewSetTagRunnable(View view, int key, Object tag) {
        mView = view;
        mKey = key;
        mTag = tag;
    }

    @Override
    public void run() {
        // The fields are final, so the values passed to the constructor are seen on the thread
        // that runs this.
        mView.setTag(mKey, mTag);
    }
}
