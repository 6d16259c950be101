package com.nordara.storm.server.threads;

import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Redistributes the outgoing packets of a stream to its connected viewers. These targets are represented by
 * ITransportPipeline/IOutputPipeline objects, and each viewer receives its own copy of every packet taken from the
 * stream's buffer, on a thread of this worker's own.
 */
public final class RedistributeWorker implements Runnable {
    /**
     * The current video stream we reference to recreate the data stream from the app.
     */
    private IStreamPipeline videoStream;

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
     * Cached list of viewers transports to remove some re-reading.
     */
    private Iterator<ITransportPipeline> cachedViewers;

    public RedistributeWorker(IStreamPipeline videoStream) {
        this.videoStream = videoStream;
    }

    @Override
    public void run() {
        // Balanced by the decrement in finally.
        ThreadPoolManager.getTransportThreads().increment();
        boolean mediaBufferEmpty = false;
        // Cleared at the start so a worker that stopped on an empty buffer can run again after
        // setRunning().
        shouldStop = false;
        try {
            while (isRunning && !shouldStop) {
                // Waits at most 10 ms. A null result ends the loop after this pass.
                IMediaPacket lastPacket = videoStream.getMediaPacketFromBuffer(10L, TimeUnit.MILLISECONDS);
                if (lastPacket != null) {
                    // Fetched again for every packet. The iterator is used up by forEachRemaining
                    // and cannot serve the next one.
                    cachedViewers = videoStream.getCopyOfConnectedViewers();
                    cachedViewers.forEachRemaining(s -> {
                        // Each viewer gets its own copy, so one viewer changing its packet does
                        // not affect the others.
                        IMediaPacket copyPacket = lastPacket.copy();
                        // A transport that is not an IOutputPipeline throws outside the inner try.
                        // The outer catch then ends the whole loop.
                        IOutputPipeline end = (IOutputPipeline) s;
                        if (end != null) {
                            try {
                                // Dispatch uses the original packet's type, and the copy is cast
                                // to match it.
                                switch (lastPacket.getPacketType()) {
                                    case VIDEO_PACKET: {
                                        end.onVideoPacket((IVideoPacket) copyPacket);
                                        break;
                                    }
                                    case AUDIO_PACKET: {
                                        end.onAudioPacket((IAudioPacket) copyPacket);
                                        break;
                                    }
                                    case DATA_PACKET: {
                                        end.onDataPacket((IDatapacket) copyPacket);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            } catch (Exception e1) {
                                // A failing viewer is logged and skipped, so the remaining viewers
                                // still receive this packet.
                                ThreadPoolManager.getLogger().error("Error on redistribute: " + e1.getMessage(), e1);
                            }
                        }
                    });
                } else {
                    mediaBufferEmpty = true;
                }
                if (mediaBufferEmpty) {
                    shouldStop = true;
                }
            }
        } catch (Exception e) {
            ThreadPoolManager.getLogger().error("RedistributeWorker Exception: ", e);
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

    /**
     * Flags this redistribution worker for deletion, drops its stream reference and tells the loop to stop.
     */
    public void delete() {
        // shouldStop ends the loop at its next check. A packet already being delivered finishes
        // first.
        isDeleted = true;
        videoStream = null;
        shouldStop = true;
    }
}
