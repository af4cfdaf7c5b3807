/*
 * Runs tasks on a ThreadPoolExecutor whose queue decides when extra threads start, whose rejection
 * handler retries on the main thread, and which reports exceptions from submitted futures through
 * a chosen strategy. The queue holds a link to its executor and reads the pool's thread counts on
 * each offer. A false offer makes ThreadPoolExecutor add a non-core thread. For a maximum above 1,
 * the executor is built with one more thread than asked. After each task, a finished,
 * non-cancelled Future is read so that its stored exception reaches the UncaughtThrowableStrategy.
 */
package com.yy.base.taskexecutor;

import androidx.annotation.NonNull;

import com.yy.base.logger.MLog;
import com.yy.base.utils.SystemUtils;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 正常thread pool executor
 */
public class YYNormalThreadPoolExecutor extends ThreadPoolExecutor {

    private static final String TAG = "YYNormalThreadPoolExecutor";
    private static final String THREAD_PREFIX = "YYTask";

    /**
     * 线程切换工作优先级
     */
    static final int THREAD_WORK_PRIORITY = 5;

    /**
     * 后台线程优先级
     */
    static final int THREAD_PRIORITY_BACKGROUND = 10;

    private final AtomicInteger ordering = new AtomicInteger();


    /**
     * The strategy to use to handle uncaught exceptions thrown from the source thread.
     */
    public enum UncaughtThrowableStrategy {
        /** Silently swallows any uncaught exceptions. */
        IGNORE,
        /** Logs uncaught exceptions using MLog. */
        LOG {
            @Override
            protected void handle(Throwable t) {
                MLog.error(TAG, "Request threw uncaught throwable", t);
            }
        },
        /**
         * Rethrows uncaught exceptions wrapped in a {@link RuntimeException} to crash the app.
         */
        THROW {
            @Override
            protected void handle(Throwable t) {
                // super.handle is the base no-op, so THROW does not log; the RuntimeException
                // leaves afterExecute on the worker thread.
                super.handle(t);
                throw new RuntimeException(t);
            }
        };

        protected void handle(Throwable t) {
            // Do nothing.
        }
    }

    private final UncaughtThrowableStrategy uncaughtThrowableStrategy;


    public YYNormalThreadPoolExecutor(int poolSize) {
        this(poolSize, UncaughtThrowableStrategy.LOG);
    }

    /**
     * Core and requested maximum are equal. A maximum above 1 gains one thread, and with
     * keep-alive 0 that extra thread ends as soon as it is idle.
     */
    public YYNormalThreadPoolExecutor(int poolSize, UncaughtThrowableStrategy uncaughtThrowableStrategy) {
        this(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, new DefaultThreadFactory(THREAD_PREFIX), uncaughtThrowableStrategy);
    }

    public YYNormalThreadPoolExecutor(int poolSize, int maxPoolSize, UncaughtThrowableStrategy uncaughtThrowableStrategy, String threadTag) {
        this(poolSize, maxPoolSize, 30, TimeUnit.SECONDS, new DefaultThreadFactory(threadTag), uncaughtThrowableStrategy);
    }

    public YYNormalThreadPoolExecutor(int poolSize, int maxPoolSize, UncaughtThrowableStrategy uncaughtThrowableStrategy) {
        this(poolSize, maxPoolSize, 30, TimeUnit.SECONDS, new DefaultThreadFactory(THREAD_PREFIX), uncaughtThrowableStrategy);
    }


    public YYNormalThreadPoolExecutor(int poolSize, int maxPoolSize, UncaughtThrowableStrategy uncaughtThrowableStrategy, DefaultThreadFactory factory) {
        this(poolSize, maxPoolSize, 30, TimeUnit.SECONDS, factory, uncaughtThrowableStrategy);
    }

    public YYNormalThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit units, ThreadFactory threadFactory, UncaughtThrowableStrategy uncaughtThrowableStrategy) {
        // Example: core 2 and maximum 4 give the executor a limit of 5, while a maximum of 1 stays
        // 1.
        super(corePoolSize, maximumPoolSize > 1 ? maximumPoolSize + 1 : maximumPoolSize, keepAliveTime, units, new MyLinkedBlockingDeque(corePoolSize, maximumPoolSize > 1 ? maximumPoolSize + 1 : maximumPoolSize), threadFactory, getHandler(corePoolSize, maximumPoolSize));
        ((MyLinkedBlockingDeque) getQueue()).mPool = this;
        this.uncaughtThrowableStrategy = uncaughtThrowableStrategy;

    }

    private final RejectedExecutionHandler mHandler = null;

    /**
     * A rejected task fails loudly when the environment settings are shown, otherwise it is
     * logged; either way, unless the pool is shut down, it is tried again on the main thread 200 ms
     * later.
     */
    private static RejectedExecutionHandler getHandler(final int corePoolSize, final int maximumPoolSize) {
        return new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(final Runnable task, final ThreadPoolExecutor executor) {
                // When this check is true, the throw leaves the handler at once, so the delayed
                // retry below runs only in the logging branch.
                if (SystemUtils.isShowEnvSetting()) {
                    throw new RuntimeException("task is rejected by:" + executor.toString() + "!");
                } else {
                    MLog.error(TAG, "task is rejected by:" + executor.toString() + "!");
                }
                if (executor.isShutdown()) {
                    return;
                }

                YYTaskExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // A retry that is rejected again goes back through this handler, which
                            // posts another retry unless the pool has shut down.
                            executor.execute(task);
                        } catch (Throwable e) {
                            MLog.error(TAG, "task is rejected retry error:%s" + e.toString() + "!");
                        }
                    }
                }, 200);

            }
        };
    }


    static class MyLinkedBlockingDeque extends LinkedBlockingDeque<Runnable> {
        private int maxPoolSize;
        private int poolSize;
        volatile ThreadPoolExecutor mPool;

        public MyLinkedBlockingDeque(int poolSize, int maxPoolSize) {
            this.maxPoolSize = maxPoolSize;
            this.poolSize = poolSize;

        }

        @Override
        public boolean offer(@NonNull Runnable runnable) {
            // ThreadPoolExecutor offers to the queue only once all core threads are started; an
            // empty queue always takes the task.
            if (isEmpty()) { // 1 队列为空的时候 任务直接添加进缓存队列
                return super.offer(runnable);
            }
            // Refreshed on each offer from the pool's live thread count; the value given to the
            // constructor is only a starting value.
            poolSize = mPool.getPoolSize(); // 在这个线程池中的线程数
            if (mPool != null && mPool.getActiveCount() < poolSize) { // 2 当前执行任务线程数小于池中线程数的时候 添加
                return super.offer(runnable);
            } else if (mPool != null && mPool.getPoolSize() < mPool.getMaximumPoolSize() - 2) {
                return false;
            }
            // The deque's only capacity bound is Integer.MAX_VALUE, so this offer does not fail
            // for size in practice.
            return super.offer(runnable); // 3 任务数量超过额外线程处理不过来的时候 添加进缓存队列
        }
    }


    @Override
    public void execute(Runnable task) {
        super.execute(task);
    }

    @Override
    public void shutdown() {
        super.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return super.shutdownNow();
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);

        // Tasks passed through submit() are wrapped in futures that keep their exception, so t is
        // null for them and get() is what surfaces it, as ExecutionException.
        if (t == null && r instanceof Future<?>) {
            Future<?> future = (Future<?>) r;
            if (future.isDone() && !future.isCancelled()) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    // A null strategy drops the exception.
                    if (uncaughtThrowableStrategy != null) {
                        uncaughtThrowableStrategy.handle(e);
                    }
                } catch (ExecutionException e) {
                    if (uncaughtThrowableStrategy != null) {
                        uncaughtThrowableStrategy.handle(e);
                    }
                }
            }
        }
    }

    @Override
    public void allowCoreThreadTimeOut(boolean value) {
        super.allowCoreThreadTimeOut(value);
    }


}
