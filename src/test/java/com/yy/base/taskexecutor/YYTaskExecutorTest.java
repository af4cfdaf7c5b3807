/*
 * Tests YYTaskExecutor's pool thread and main-thread posting. Pool tasks run on YYTask-named
 * threads that are not the main thread. Delays on both paths follow the main looper's clock, which
 * the test advances through the Robolectric shadow. removeTask drops a runnable from both the
 * pool's delayed queue and the main-thread queue.
 */
package com.yy.base.taskexecutor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.base.example.ExampleApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class YYTaskExecutorTest {

    @Test
    public void runsOnThePoolAndOnTheMainThread() throws Exception {
        assertTrue(YYTaskExecutor.isMainThread());
        FutureTask<String> task = new FutureTask<>(() -> Thread.currentThread().getName() + " " + YYTaskExecutor.isMainThread());
        YYTaskExecutor.execute(task);
        String ran = task.get(5, TimeUnit.SECONDS);
        // Pool threads are named YYTask-N and are not the main thread.
        assertTrue(ran, ran.matches("YYTask-\\d+ false"));

        List<String> main = new ArrayList<>();
        YYTaskExecutor.postToMainThread(() -> main.add("later"), 1000);
        YYTaskExecutor.postToMainThread(() -> main.add("now"));
        // idle() runs only tasks that are already due, so the task delayed by 1000 ms waits until
        // the clock is moved.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("now"), main);
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("now", "later"), main);
    }

    @Test
    public void delayedTaskWaitsForItsDelayAndRemoveTaskCancelsIt() throws Exception {
        CountDownLatch kept = new CountDownLatch(1);
        CountDownLatch removed = new CountDownLatch(2);
        Runnable removedTask = removed::countDown;
        YYTaskExecutor.execute(kept::countDown, 1000);
        YYTaskExecutor.execute(removedTask, 1000);
        YYTaskExecutor.postToMainThread(removedTask, 500);
        // One call removes both delayed copies, the pool one and the main-thread one.
        YYTaskExecutor.removeTask(removedTask);
        // 200 ms of real time does not release a 1 s delayed pool task.
        assertFalse(kept.await(200, TimeUnit.MILLISECONDS));

        // Moving the main looper's clock by 1 s is what releases the delayed pool task.
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
        assertTrue(kept.await(5, TimeUnit.SECONDS));
        // Gives a removed task time to run if it were still scheduled; the count staying at 2
        // shows neither copy ran.
        Thread.sleep(300);
        assertEquals(2, removed.getCount());
    }
}
