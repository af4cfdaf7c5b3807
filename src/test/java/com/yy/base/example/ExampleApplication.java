package com.yy.base.example;

import android.app.Application;

import com.yy.base.env.MyApplication;

/**
 * The example app: an Application whose route class starts the library as an app does.
 */
public class ExampleApplication extends Application {
    /**
     * The library's start-up and memory handling, driven by this app's callbacks.
     */
    private final Route mRoute = new Route();

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after the platform's onCreate.
        mRoute.onCreate(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mRoute.onLowMemory(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        mRoute.onTrimMemory(this, level);
    }

    /** The app's route: the library's start-up around the app's own. */
    public static class Route extends MyApplication {
        @Override
        public void onCreate(Application application) {
            // Before-create runs first; an app's own start-up would go between these two calls.
            myAppBeforeCreate(application);
            myAppAfterCreate(application);
        }
    }
}
