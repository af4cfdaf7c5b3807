/*
 * Lazily creates one shared instance through the holder class on the first getInstance call; init
 * and watcher have empty bodies, so calling them has no effect.
 */
package com.yy.base.leakCanary;

import android.app.Application;

public class LeakCanaryWatcher {

    private static final String TAG = "LeakCanaryWatcher";

    private Object mWatcher;

    private static class SingleHolder {
        public static LeakCanaryWatcher watcher = new LeakCanaryWatcher();
    }

    private LeakCanaryWatcher() {
    }

    public void init(Application app) {
    }

    public static LeakCanaryWatcher getInstance() {
        return SingleHolder.watcher;
    }

    public void watcher(Object obj) {
    }
}
