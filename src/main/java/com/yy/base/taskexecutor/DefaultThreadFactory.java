package com.yy.base.taskexecutor;

import android.os.Process;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named "name-1", "name-2", ... that run at the given Android thread priority
 * (a {@link Process} nice value, background by default).
 */
public class DefaultThreadFactory implements ThreadFactory {
    private final String mName;
    private final int mPriority;
    /**
     * Starts at 0 and is incremented before use, so the first thread is "name-1". It is atomic
     * because pool threads may be made concurrently.
     */
    private final AtomicInteger mNumber = new AtomicInteger();

    public DefaultThreadFactory(String name) {
        this(name, YYNormalThreadPoolExecutor.THREAD_PRIORITY_BACKGROUND);
    }

    public DefaultThreadFactory(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    @Override
    public Thread newThread(@NonNull final Runnable runnable) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // The Android priority applies to the calling thread, so it is set from inside.
                Process.setThreadPriority(mPriority);
                runnable.run();
            }
        }, mName + "-" + mNumber.incrementAndGet());
    }
}
