/*
 * Keeps one process-wide instance that, once init is called with the Application, sets
 * RuntimeContext.sIsActivityStarted to true when any activity is created. Only creation is
 * handled. The other lifecycle callbacks do nothing, so this class never clears the flag.
 */
package com.yy.base.startup;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.yy.base.env.RuntimeContext;

/**
 * Watches the activity lifecycle of the application.
 */
public class ActivityStackManager {
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final ActivityStackManager sInstance = new ActivityStackManager();

    public static ActivityStackManager getInstance() {
        return sInstance;
    }

    private ActivityStackManager() {}

    /**
     * Registers the lifecycle callbacks; from the first activity created on,
     * RuntimeContext.sIsActivityStarted is true.
     */
    public void init(Application application) {
        // Calling init again registers another listener. Since the flag only ever turns true,
        // repeat calls change nothing visible.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Lifecycle callbacks run on the main thread, so the flag is set there.
                RuntimeContext.sIsActivityStarted = true;
            }

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }
}
