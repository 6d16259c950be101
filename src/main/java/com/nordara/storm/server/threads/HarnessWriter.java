package com.nordara.storm.server.threads;

import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * A single media flow will carry multiple write tasks. A write task will be called frequently from trigger events at an
 * unknown volume. This class will provide a method of queuing these tasks and conducting the operation in a single
 * thread to conserve system resources. There will be multiple of these instances running at a time, but this will
 * significantly slow down thread creation/deletion requests.
 */
public final class HarnessWriter implements Runnable {
    /**
     * Target pipeline output wrapper
     */
    private IOutputPipeline harness;


    public HarnessWriter(IOutputPipeline harness) {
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
     * If true, the receiver loop should return the worker thread to the thread pool.
     */
    private volatile boolean shouldStop = false;

    /**
     * Due to the high volume and applicability of this method, it helps to save resources by running the method in a
     * single thread and looping to conduct each operation. Loops are a much safer alternative to recursions in regards
     * to memory usage during runtime.
     */
    @Override
    public void run() {
        // Balanced by the decrement in finally, so the worker count drops again even when the loop
        // throws.
        ThreadPoolManager.getWorkerThreads().increment();
        boolean mediaBufferEmpty = false;
        // Cleared at the start so a writer that stopped on an empty buffer can loop again after
        // setRunning().
        shouldStop = false;
        try {
            while (isRunning && !shouldStop) {
                // Waits at most 10 ms. A null result means the buffer stayed empty for that whole
                // window.
                IMediaPacket mediaPacket = harness.getMediaPacketFromBuffer(10L, TimeUnit.MILLISECONDS);
                if (mediaPacket != null) {
                    switch (mediaPacket.getPacketType()) {
                        case VIDEO_PACKET: {
                            harness.createVideoPacket((IVideoPacket) mediaPacket);
                            break;
                        }
                        case AUDIO_PACKET: {
                            harness.createAudioPacket((IAudioPacket) mediaPacket);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } else {
                    // Never cleared during this run, so the loop ends after this pass's frame
                    // drain.
                    mediaBufferEmpty = true;
                }
                // Every queued frame is drained on each pass, even one with no new media packet,
                // so frames built earlier still go out before the loop ends.
                ByteBuffer frame = harness.getPacketFromQueue();
                if (frame != null) {
                    while (frame != null) {
                        harness.sendPacket(frame);
                        frame = harness.getPacketFromQueue();
                    }
                }
                if (mediaBufferEmpty) {
                    shouldStop = true;
                }
            }
        } catch (Exception e) {
            ThreadPoolManager.getLogger().error("HarnessWriter Exception: ", e);
        } finally {
            // Cleared before the counter drops, so isRunning() already reads false while the
            // thread is leaving.
            isRunning = false;
            ThreadPoolManager.getWorkerThreads().decrement();
        }
        // if we not only are done with this flow but the thread is deleted, release all variables and then return.
        if (isDeleted) {
            // Runs after the finally block, so a shutdown() requested mid-run drops the pipeline
            // only once the last frame has been sent.
            delete();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning() {
        isRunning = true;
    }

    /**
     * Tells the currently running executor that the server wants to phase it out!
     */
    public void shutdown() {
        // Only marks the writer. The pipeline reference is released when the current run ends, not
        // here.
        isDeleted = true;
    }

    public void delete() {
        harness = null;
    }
}
