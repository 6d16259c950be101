/*
 * A transcoded rendition of a parent stream. Its key is the parent's key plus a preset suffix, and
 * it adds itself to the application's stream list as soon as it is built. State arrives from two
 * directions: onParentStateChange follows the parent's publish state, while onSourceStateChange
 * reacts to the substream's own source. That second method checks the parent to choose between
 * PUBLISHED and a waiting state, then reports back through the parent's onSubStreamStateUpdate.
 * Both run under synchObject and notify viewers, subscribers and listeners only on a change.
 */
package com.nordara.storm.streaming.pipeline.stream;

import com.nordara.storm.configs.TranscoderPresetItem;
import com.nordara.storm.server.threads.RedistributeWorker;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.applications.statistics.StreamStatPackage;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.event.SourceStreamEvent;
import com.nordara.storm.streaming.event.StreamActionEvent;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.OBSFixPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;

public class SubVideoStream extends AbstractVideoStream implements IStreamPipeline {
    private static final boolean IS_DEBUG = true;
    public static AtomicInteger instanceCount = new AtomicInteger(0);
    public static AtomicInteger instanceCreated = new AtomicInteger(0);

    /**
     * The parent stream whose state decides PUBLISHED versus waiting, and which receives every
     * state report.
     */
    private IStreamPipeline originStream;
    private TranscoderPresetItem presetItem;

    public SubVideoStream(IStreamPipeline originStream, IApplication application, TranscoderPresetItem presetItem) {
        this.originStream = originStream;
        this.application = application;
        this.presetItem = presetItem;

        // With a parent key "live" and a suffix "_720", streamKey becomes "live_720" while
        // originalStreamKey stays "live".
        this.streamKey = this.originStream.getStreamKey() + presetItem.getSuffix();
        this.originalStreamKey = this.originStream.getStreamKey();
        this.application = application;
        // Registration happens here, before the queues, lists, meter and cache below are created.
        this.application.addStreamToList(this);
        this.syncPipeline = new OBSFixPipeline(this);
        this.mediaPackets = new LinkedBlockingQueue<>();
        this.connectedViewers = new CopyOnWriteArrayList<>();
        this.stateChangeListeners = new CopyOnWriteArrayList<>();
        this.bwMeter = new BandwidthMeter();
        this.mediaCache = new MediaCache();
        this.redistributeWorker = new RedistributeWorker(this);

        this.id = instanceCreated.incrementAndGet();
        instanceCount.incrementAndGet();

        logger = LogManager.getLogger(VideoStream.class);
        // isAutoRemovable is not set by this constructor, so the logged flag shows its inherited
        // default.
        logger.info("Creating new sub-stream: \"" + streamKey + "\" in: \"" + application.getName() + "\" (static: " + !isAutoRemovable + ")");
    }

    @Override
    public void initialize() {

    }

    @Override
    public void makeError() {

    }

    public void onParentStateChange(PipelineState newState) {
        // Removed or closing substreams ignore parent updates.
        if(this.isRemoved) {
            return;
        }

        if(state.equals(PipelineState.CLOSING) || state.equals(PipelineState.CLOSING)) {
            return;
        }

        logger.info("Stream source state has changed to: " + newState);

        synchronized (synchObject) {
            this.lastState = state;
            switch (newState) {
                case PUBLISHED: {
                    // The parent being PUBLISHED is not enough; the substream becomes PUBLISHED
                    // only when its own source is publishing, otherwise AWAITING.
                    if(source != null && source.getState().equals(PipelineState.PUBLISHED)) {
                        state = PipelineState.PUBLISHED;
                    } else {
                        state = PipelineState.AWAITING;
                    }
                    break;
                }
                case UNPUBLISHED: {
                    state = PipelineState.UNPUBLISHED;
                    break;
                }
                case NOT_PUBLISHED: {
                    state = PipelineState.NOT_PUBLISHED;
                    break;
                }
                case TERMINATED:
                // A terminated or closed parent shuts the substream down; this method assigns no
                // state itself in that case.
                case CLOSED: {
                    shutdown();
                    break;
                }
            }

            // States without a case, such as AWAITING or ERROR, leave state unchanged, so nothing
            // is sent.
            if(lastState != state) {
                updateViewersState(state);
                updateSubscribersState(state);
                updateStateListenersState(state);
                updateSubStreamState(state);
            }
        }
    }

    @Override
    public void onSourceStateChange(PipelineState newState) {
        if(this.isRemoved) {
            return;
        }

        if(state.equals(PipelineState.CLOSING) || state.equals(PipelineState.CLOSING)) {
            return;
        }

        synchronized (synchObject) {
            this.lastState = state;
            switch (newState) {
                case PUBLISHED: {
                    // When the parent is not published, the substream copies the parent's state,
                    // for example UNPUBLISHED, instead of going PUBLISHED; the encoder-connected
                    // event is sent either way.
                    if(originStream.getState().equals(PipelineState.PUBLISHED)) {
                        state = PipelineState.PUBLISHED;
                        startTime = System.currentTimeMillis();
                        logger.info("Stream \"" + streamKey + "\" is now streaming & published! (new state: " + state + ")");
                    } else {
                        state = originStream.getState();
                        logger.info("Stream \"" + streamKey + "\" is now streaming, but it's not published! (new state: " + state + ")");
                    }

                    if(application != null) {
                        application.onVideoStreamEvent(new SourceStreamEvent(StreamActionEvent.ENCODER_CONNECTED, streamKey));
                    }
                    break;
                }
                case TERMINATED:
                case CLOSED: {
                    if(application != null) {
                        application.onVideoStreamEvent(new SourceStreamEvent(StreamActionEvent.ENCODER_DISCONNECTED, streamKey));
                    }

                    // Auto-removable substreams close and shut down; others fall back to AWAITING
                    // or an unpublished state and drop their cached media, queued packets and
                    // source reference.
                    if(isAutoRemovable) {
                        state = PipelineState.CLOSING;
                        if(statPackage != null) {
                            clearStreamStats();
                        }
                        logger.info("Stream \"" + streamKey + "\" was closed or terminated (new state: " + state + ")");
                        shutdown();

                    } else {
                        if(isPublished) {
                            state = PipelineState.AWAITING;
                        } else {
                            state = wasPublished ? PipelineState.UNPUBLISHED : PipelineState.NOT_PUBLISHED;
                        }

                        logger.info("Stream \"" + streamKey + "\" was closed or terminated (new state: " + state + ")");
                        mediaCache.clear();
                        mediaPackets.clear();
                        source = null;
                        if(statPackage != null) {
                            clearStreamStats();
                        }
                    }
                    break;
                }
                case ERROR: {
                    logger.info("Shutting down stream \"" + streamKey + "\" due to an error in the source");
                    if(statPackage != null) {
                        clearStreamStats();
                    }
                    // After a source error the substream waits again if the parent is published,
                    // otherwise it mirrors the parent's state; it is not shut down.
                    if(originStream.getState().equals(PipelineState.PUBLISHED)) {
                        state = PipelineState.AWAITING;
                    } else {
                        state = originStream.getState();
                    }

                    logger.info("Shutting source down stream \"" + streamKey + "\" due to an error source! (new state: " + state + ")");
                    if(application != null) {
                        application.onVideoStreamEvent(new SourceStreamEvent(StreamActionEvent.ENCODER_ERROR, streamKey));
                    }
                    break;
                }
                case AUTHORIZATION_FAILED:
                case NOT_FOUND: {
                    if(application != null) {
                        application.onVideoStreamEvent(new SourceStreamEvent(StreamActionEvent.SOURCE_CONNECTION_FAILED, streamKey));
                    }

                    // An authorization failure or a missing source ends the substream at once.
                    state = PipelineState.CLOSING;
                    logger.info("Stream \"" + streamKey + "\" is shutting down due to source failure (new state: " + state + ")");
                    shutdown();
                    break;
                }
            }

            if(lastState != state) {
                updateViewersState(state);
                updateSubscribersState(state);
                updateStateListenersState(state);
            }

            // The parent is informed on every call that gets past the early returns, even when the
            // state did not change.
            originStream.onSubStreamStateUpdate(this, state);
        }
    }

    @Override
    public void onStatTimerEvent(StatEventType type) {
        // Stats run only while the substream is not removed and has an application; viewers and
        // the source get the event only in PUBLISHED, while the bandwidth meter ticks in any
        // state.
        if(!isRemoved) {
            if(application != null) {
                if (state.equals(PipelineState.PUBLISHED)) {
                    Iterator<ITransportPipeline> cachedViewers = connectedViewers.iterator();
                    cachedViewers.forEachRemaining((s) -> {
                        // Each viewer's failure is caught and logged, so the remaining viewers
                        // still receive the event.
                        try {
                            s.onStatTimerEvent(type);
                        } catch (Exception e) {
                            logger.error("Error on state update: " + e.getMessage(), e);
                        }
                    });

                    if (source != null) {
                        source.onStatTimerEvent(type);
                    }
                }

                bwMeter.onTimerNotify();
            }
        }
    }

    /**
     * Substreams produce no stat package of their own, and clearing stats only resets the
     * bandwidth meter.
     */
    @Override
    protected StreamStatPackage createStatPackage(boolean isFinal) {
        return null;
    }

    @Override
    protected void clearStreamStats() {
        bwMeter.clear();
    }

    /**
     * A substream spawns no substreams and ignores their updates, and subscribe and unsubscribe do
     * nothing.
     */
    @Override
    protected void createSubStreams() {

    }

    @Override
    protected void killSubStreams() {

    }

    @Override
    public void onSubStreamStateUpdate(IStreamPipeline stream, PipelineState newState) {

    }

    @Override
    public VideoStreamType getVideoStreamType() {
        return VideoStreamType.SUB_STREAM;
    }

    @Override
    public void subscribe(IOutputPipeline pipeline) {

    }

    @Override
    public void unsubscribe(IOutputPipeline pipeline) {

    }

    public TranscoderPresetItem getPresetItem() {
        return presetItem;
    }
}
