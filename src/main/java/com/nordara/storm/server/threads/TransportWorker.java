package com.nordara.storm.server.threads;

import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;

/**
 * Manages a single stream from its source to its ouput path. The worker loop currently does no processing and only
 * keeps the transport thread occupied while running.
 */
public final class TransportWorker implements Runnable {
    /**
     * Target pipeline output wrapper
     */
    private IOutputPipeline harness;


    public TransportWorker(IOutputPipeline harness) {
        this.harness = harness;
    }

    /**
     * Determines whether the current executor should be returned to the worker thread pool or not.
     */
    private volatile boolean isDeleted = false;

    /**
     * Determines if this worker executor is occupied or not.
     */
    private volatile boolean isRunning = false;

    /**
     * Due to the high volume and applicability of this method, it helps to save resources by running the method in a
     * single thread and looping to conduct each operation. Loops are a much safer alternative to recursions in regards
     * to memory usage during runtime.
     */
    @Override
    public void run() {
        // Balanced by the decrement in finally.
        ThreadPoolManager.getTransportThreads().increment();
        try {
            // isRunning is volatile, so this spin sees a change made by another thread. Within
            // this class it is cleared only in finally.
            while (isRunning) {
                // TODO: Transport processor
            }
        } catch (Exception e) {
            ThreadPoolManager.getLogger().error("RTMPPacketExecutor Exception: ", e);
        } finally {
            isRunning = false;
            ThreadPoolManager.getTransportThreads().decrement();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning() {
        isRunning = true;
    }

    public void delete() {
        // Marks the worker and drops the pipeline but does not end a loop that is already
        // spinning.
        isDeleted = true;
        harness = null;
    }
}
