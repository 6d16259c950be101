package com.nordara.storm.server.threads.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

/**
 * Like SmartPoolExecutor, except that it uses a bounded task queue and blocks execute calls while all threads are
 * occupied. Blocking any asynchronous or receiver thread can be a bad idea, so only use this if necessary.
 *
 * @see SmartPoolExecutor
 */
public class SmartBlockingPoolExecutor {
    /**
     * Acts as a debug flag to run a tracking system for the thread pool.
     */
    private static final boolean COUNTER_ENABLED = true;

    /**
     * The size of the pool to start with and will never increase on runtime.
     */
    private int poolSize;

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
     * Permits sized to the pool plus the queue.
     */
    private Semaphore semaphore;

    /**
     * Creates a fixed-size pool with a bounded task queue and starts all its threads.
     *
     * @param poolSize      The size of the pool to start with and will never increase on runtime.
     * @param queueSize     Capacity of the queue of awaiting tasks.
     * @param threadFactory Creates each thread in the pool as needed
     */
    public SmartBlockingPoolExecutor(int poolSize, int queueSize, ThreadFactory threadFactory) {
        this.poolSize = poolSize;
        // Sized to threads plus queue slots. For example, a pool of 4 with a queue of 16 gives 20
        // permits.
        semaphore = new Semaphore(poolSize+queueSize);
        if (COUNTER_ENABLED) usageCounter = new LongAdder();
        // Bounded queue with room for every permit, as a finished task gives its permit back
        // before its thread takes the next one; execute waits for a permit, so no task is refused.
        taskQueue = new LinkedBlockingQueue<Runnable>(poolSize+queueSize);
        // Core size equals max size, so the pool never grows, and the 30-second keep-alive applies
        // to no thread.
        threadPoolExecutor = new ThreadPoolExecutor(poolSize, poolSize, 30, TimeUnit.SECONDS, taskQueue,
                threadFactory);
        // Without prestarting, getPoolSize() would read 0 and execute() would sleep forever,
        // because 0 active equals 0 threads.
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
     * Schedule away! Sends an arbitrary runnable object to the pool. While all threads are occupied, this method blocks and polls every 100 milliseconds until one is free, and while the pool and the queue are full, it waits for a permit. Running operations that block threads is a bad idea, so only use these if necessary.
     *
     * @param task The runnable to schedule and run as soon as its possible.
     */
    public void execute(Runnable task) throws InterruptedException {
        // Polls every 100 ms while every thread looks busy. An interrupt during the sleep or the
        // wait for a permit reaches the caller as InterruptedException.
        while (getActiveThreadCount() == getPoolSize())
            Thread.sleep(100);
        // Several callers can pass the check at once; the permit, held until the task ends, keeps
        // them to the pool plus the queue.
        semaphore.acquire();
        threadPoolExecutor.execute(() -> {
            try {
                task.run();
            } finally {
                semaphore.release();
            }
        });
    }

    /**
     * Returns the number of currently occupied threads, the larger of the usage counter and the pool's active count.
     *
     * @return returns number of currently occupied threads
     */
    public int getActiveThreadCount() {
        // Counter 3 and active 5 give 5. The counter covers only tasks that call increment() and
        // decrement() themselves.
        return (int) Math.max(usageCounter.sum(), threadPoolExecutor.getActiveCount());
    }
}
