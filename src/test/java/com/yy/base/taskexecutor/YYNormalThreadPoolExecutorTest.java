/*
 * Tests YYNormalThreadPoolExecutor's sizing, rejection and uncaught-throwable strategies. The
 * first test blocks tasks on semaphores to observe the pool size and the queue at each step, then
 * checks that a task offered after shutdown is rejected with an exception. The second test checks
 * that an exception thrown inside a submitted task reaches the LOG strategy through ShadowLog, and
 * that the THROW strategy rethrows the cause from afterExecute.
 */
package com.yy.base.taskexecutor;

import static org.junit.Assert.*;

import android.os.Process;

import com.yy.base.example.ExampleApplication;
import com.yy.base.taskexecutor.YYNormalThreadPoolExecutor.UncaughtThrowableStrategy;
import com.yy.hago.xlog.KLogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class YYNormalThreadPoolExecutorTest {
    /**
     * Polls every 20 ms for up to 5 s and returns the final check, so a late success still counts.
     */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /**
     * Matches the executor's log line for the task that throws "logged".
     */
    private static boolean logged() {
        return ShadowLog.getLogsForTag("YYNormalThreadPoolExecutor").stream()
                .anyMatch(i -> i.msg.contains("Request threw uncaught throwable") && i.msg.contains("logged"));
    }

    @Test
    public void growsPastCoreWhileBusyThenQueuesAndRejectsLoudly() throws Exception {
        // One core thread, at most three threads, and uncaught throwables are only logged.
        YYNormalThreadPoolExecutor pool = new YYNormalThreadPoolExecutor(1, 3, UncaughtThrowableStrategy.LOG);
        Semaphore started = new Semaphore(0);
        Semaphore release = new Semaphore(0);
        Runnable busy = () -> {
            started.release();
            release.acquireUninterruptibly();
        };
        pool.execute(busy);
        assertTrue(started.tryAcquire(5, TimeUnit.SECONDS));
        // The only thread is busy, so the second task waits in the queue and the pool stays at one
        // thread.
        pool.execute(busy);
        assertEquals(1, pool.getPoolSize());
        // The third task starts a second thread; the fourth is then queued beside the second,
        // giving 2 threads and 2 queued tasks.
        pool.execute(busy);
        assertTrue(started.tryAcquire(5, TimeUnit.SECONDS));
        pool.execute(busy);
        assertEquals(2, pool.getPoolSize());
        assertEquals(2, pool.getQueue().size());
        // Four permits free both running tasks; the two queued tasks then start, and each releases
        // one started permit.
        release.release(4);
        assertTrue(started.tryAcquire(2, 5, TimeUnit.SECONDS));

        pool.shutdown();
        // After shutdown, execute() throws a RuntimeException whose message starts with "task is
        // rejected".
        RuntimeException e = assertThrows(RuntimeException.class, () -> pool.execute(busy));
        assertTrue(e.getMessage().startsWith("task is rejected"));
    }

    @Test
    public void submittedTaskExceptionReachesTheStrategy() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir(); // KLog may be left stopped by an earlier test
        KLogUtils.init(RuntimeEnvironment.getApplication(), "pkg", "test", false, dir.getPath());
        YYNormalThreadPoolExecutor pool = new YYNormalThreadPoolExecutor(1, 1, UncaughtThrowableStrategy.LOG,
                new DefaultThreadFactory("named", Process.THREAD_PRIORITY_LOWEST));
        // The exception is held by the returned Future, which is never read; it is the strategy
        // that must log it.
        pool.submit(() -> {
            throw new IllegalStateException("logged");
        });
        // the same thread goes on, named by DefaultThreadFactory at the asked priority
        assertEquals("named-1 19", pool.submit(() -> Thread.currentThread().getName() + " "
                + Process.getThreadPriority(Process.myTid())).get(5, TimeUnit.SECONDS));
        assertTrue(waitFor(YYNormalThreadPoolExecutorTest::logged));
        pool.shutdown();

        FutureTask<Object> failed = new FutureTask<>(() -> {
            throw new IllegalStateException("thrown");
        });
        failed.run();
        // With THROW, afterExecute unwraps the failed future and throws; the original exception
        // sits two causes deep.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new YYNormalThreadPoolExecutor(1, UncaughtThrowableStrategy.THROW).afterExecute(failed, null));
        assertEquals("thrown", e.getCause().getCause().getMessage());
    }
}
