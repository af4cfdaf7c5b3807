package com.yy.base.taskexecutor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs background tasks on one shared {@link YYNormalThreadPoolExecutor} and posts tasks to the
 * main thread. Delayed background tasks wait on a timer thread and then go to the pool.
 */
public class YYTaskExecutor {
    /** The most threads a pool built on this executor's sizes may have. */
    public static final int MAX_THREADPOOL_SIZE = 20;

    /**
     * The processor count is clamped to 2..4: 1 core gives 2, and 8 cores give 4.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors(), 4));

    private static final YYNormalThreadPoolExecutor sExecutor = new YYNormalThreadPoolExecutor(CORE_POOL_SIZE,
            MAX_THREADPOOL_SIZE, YYNormalThreadPoolExecutor.UncaughtThrowableStrategy.LOG);

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static final Handler sTimerHandler;

    static {
        // One timer thread serves every delayed task. It only hands tasks on to the pool, so a
        // slow task never holds back the other timers.
        HandlerThread timer = new HandlerThread("YYTaskTimer");
        timer.start();
        // getLooper blocks until the started thread has made its looper.
        sTimerHandler = new Handler(timer.getLooper());
    }

    public static void execute(Runnable task) {
        sExecutor.execute(task);
    }

    /**
     * Runs the task on the pool after delayMillis; a delay of 0 or less runs it at once. The task
     * itself is the token of the timer message, so {@link #removeTask} can find it.
     */
    public static void execute(final Runnable task, long delayMillis) {
        if (delayMillis <= 0) {
            execute(task);
            return;
        }
        // uptimeMillis stops during deep sleep, so time the device spends asleep does not count
        // toward the delay.
        sTimerHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                execute(task);
            }
        }, task, SystemClock.uptimeMillis() + delayMillis);
    }

    public static void postToMainThread(Runnable task) {
        sMainHandler.post(task);
    }

    public static void postToMainThread(Runnable task, long delayMillis) {
        sMainHandler.postDelayed(task, delayMillis);
    }

    /**
     * Cancels the task wherever it still waits: delayed, queued in the pool, or posted to the main
     * thread. A task already running goes on.
     */
    public static void removeTask(Runnable task) {
        if (task == null) {
            return; // a null token would remove every timer message
        }
        sTimerHandler.removeCallbacksAndMessages(task);
        sExecutor.remove(task);
        sMainHandler.removeCallbacks(task);
    }

    public static boolean isMainThread() {
        // False on a thread with no looper, where myLooper is null.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
