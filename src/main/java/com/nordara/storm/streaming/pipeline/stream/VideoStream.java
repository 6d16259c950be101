/*
 * A stream with no cloud backing. The constructor builds the packet queue, viewer, subscriber and
 * listener lists, meter, cache and redistribute worker. It then hands the current published flag
 * to onPublishStateChange and attaches an MP4 writer when the application has recording enabled.
 * initialize and onSubStreamStateUpdate do nothing, so all setup happens in the constructor.
 */
package com.nordara.storm.streaming.pipeline.stream;

import com.nordara.storm.server.threads.RedistributeWorker;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.MP4FileWriter;
import com.nordara.storm.streaming.pipeline.OBSFixPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;

public final class VideoStream extends AbstractVideoStream implements IStreamPipeline  {
    private static final boolean IS_DEBUG = true;
    public static AtomicInteger instanceCount = new AtomicInteger(0);
    public static AtomicInteger instanceCreated = new AtomicInteger(0);

    public VideoStream(String streamKey, IApplication application, boolean isAutoRemovable) {
        logger = LogManager.getLogger(VideoStream.class);
        logger.info("Creating new stream: \"" + streamKey + "\" in: \"" + application.getName() + "\" (static: " + !isAutoRemovable + ")");

        startTime = System.currentTimeMillis();

        this.streamKey = streamKey;
        this.originalStreamKey = streamKey;
        this.application = application;
        this.isAutoRemovable = isAutoRemovable;
        this.syncPipeline = new OBSFixPipeline(this);
        this.mediaPackets = new LinkedBlockingQueue<>();
        this.connectedViewers = new CopyOnWriteArrayList<>();
        this.connectedSubscribers = new CopyOnWriteArrayList<>();
        this.stateChangeListeners = new CopyOnWriteArrayList<>();
        this.bwMeter = new BandwidthMeter();
        this.mediaCache = new MediaCache();
        this.redistributeWorker = new RedistributeWorker(this);

        // The starting state comes from the inherited isPublished flag, not from a constructor
        // parameter.
        onPublishStateChange(isPublished);

        this.id = instanceCreated.incrementAndGet();
        instanceCount.incrementAndGet();

        // Unlike CloudVideoStream, recording is attached during construction rather than in
        // initialize.
        if(this.application.getRecordingSettings().isEnabled()) {
            mp4fileWriter = new MP4FileWriter(this, this.application);
            attachTarget(mp4fileWriter);
        }
    }

    @Override
    public void initialize() {

    }

    /**
     * The short form makes the stream auto-removable.
     */
    public VideoStream(String streamKey, IApplication application) {
        this(streamKey, application, true);
    }

    @Override
    public void onSubStreamStateUpdate(IStreamPipeline subStream, PipelineState newState) {

    }

    @Override
    public VideoStreamType getVideoStreamType() {
        return VideoStreamType.VIDEO_STREAM;
    }

    @Override
    public void makeError() {

    }
}
