package com.nordara.storm.server.threads.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

/**
 * Fixed-size executor service with an unbounded task queue that also tracks thread usage.
 */
public class SmartPoolExecutor {
    /**
     * Acts as a debug flag to run a tracking system for the thread pool.
     */
    private static final boolean COUNTER_ENABLED = true;

    /**
     * The size of the pool to start with and will never increase on runtime.
     */
    private int initialPoolSize;

    /**
     * Maximum pool size given at construction; it is only stored, the pool itself stays at the initial size.
     */
    private int maxPoolSize;

    /**
     * The actual Java pool we are going to use to schedule running.
     */
    private ThreadPoolExecutor threadPoolExecutor;

    /**
     * The buffer for the threads to run and execute based on if threads are currently available or not.
     */
    private LinkedBlockingQueue<Runnable> taskQueue;

    /**
     * Helps keep track of out of bounds thread calls.
     */
    private LongAdder usageCounter;

    /**
     * @param initialPoolSize The size of the pool to start with and will never increase on runtime.
     * @param threadFactory   Creates each thread in the pool as needed
     */
    public SmartPoolExecutor(int initialPoolSize, ThreadFactory threadFactory) {
        this.initialPoolSize = initialPoolSize;
        // This constructor sets no separate maximum, so getMaxPoolSize() returns the initial size.
        this.maxPoolSize = initialPoolSize;
        if (COUNTER_ENABLED) usageCounter = new LongAdder();
        // Unbounded queue, so execute() never blocks. Tasks wait here while all threads are busy,
        // and the queue can grow without limit.
        taskQueue = new LinkedBlockingQueue<Runnable>();
        // Core size equals max size. With an unbounded queue, ThreadPoolExecutor never adds
        // threads beyond core anyway.
        threadPoolExecutor = new ThreadPoolExecutor(initialPoolSize, initialPoolSize, 30, TimeUnit.SECONDS, taskQueue,
                threadFactory);
        // All threads exist before the first task, so getPoolSize() reports the full size at once.
        threadPoolExecutor.prestartAllCoreThreads();
    }

    /**
     * @param initialPoolSize The size of the pool to start with and will never increase on runtime.
     * @param maxPoolSize     Maximum pool size to remember.
     * @param threadFactory   Creates each thread in the pool as needed
     */
    public SmartPoolExecutor(int initialPoolSize, int maxPoolSize, ThreadFactory threadFactory) {
        this.initialPoolSize = initialPoolSize;
        this.maxPoolSize = maxPoolSize;
        if (COUNTER_ENABLED) usageCounter = new LongAdder();
        taskQueue = new LinkedBlockingQueue<Runnable>();
        // Both bounds use initialPoolSize. maxPoolSize is only returned by getMaxPoolSize().
        threadPoolExecutor = new ThreadPoolExecutor(initialPoolSize, initialPoolSize, 30, TimeUnit.SECONDS, taskQueue,
                threadFactory);
        threadPoolExecutor.prestartAllCoreThreads();
    }

    /**
     * Returns the number of tasks that were completed on the pool.
     *
     * @return total tasks
     */
    public long getCompletedJobCount() {
        return threadPoolExecutor.getCompletedTaskCount();
    }

    /**
     * Gets the number of jobs waiting to get to the pool.
     *
     * @return Number of Runnable objects waiting.
     */
    public int getAwaitingJobsCount() {
        return threadPoolExecutor.getQueue().size();
    }

    /**
     * Returns the current thread pool size.
     *
     * @return pool size
     */
    public int getPoolSize() {
        return threadPoolExecutor.getPoolSize();
    }

    /**
     * Helps keep track of out of bounds thread calls. Calls to this method should always be balanced with a decrement.
     */
    public void increment() {
        // Only helps with bug tracking.
        if (COUNTER_ENABLED) usageCounter.increment();
    }

    /**
     * Helps keep track of out of bounds thread calls. Calls to this method should always be balanced with an increment.
     */
    public void decrement() {
        // Only helps with bug tracking.
        if (COUNTER_ENABLED) usageCounter.decrement();
    }

    /**
     * With the unbounded queue, rejection comes only from a shut-down pool or a queue holding
     * Integer.MAX_VALUE tasks.
     */
    public void execute(Runnable task) throws RejectedExecutionException {
        threadPoolExecutor.execute(task);
    }

    /**
     * Returns the number of currently occupied threads, the larger of the usage counter and the pool's active count.
     *
     * @return returns number of currently occupied threads
     */
    public int getActiveThreadCount() {
        // Counter 2 and active 4 give 4. The counter covers only tasks that call increment() and
        // decrement() themselves.
        return (int) Math.max(usageCounter.sum(), threadPoolExecutor.getActiveCount());
    }

    public int getInitialPoolSize() {
        return initialPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }
}
