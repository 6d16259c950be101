/*
 * Represents one live stream: a single source pipeline feeds audio and video packets into a media
 * cache and a blocking queue, and a redistribute worker run on the transport thread pool takes
 * packets from that queue. Publish-flag changes and source state changes are merged under
 * synchObject into one pipeline state, and each change is pushed to viewers, subscribers, state
 * listeners and substreams. Each metadata event rebuilds the transcoded substreams, one per
 * enabled preset. Stat packages sum this stream's bandwidth meter with the meters of its live
 * substreams and go to the application on timer events, unpublish, errors and shutdown. shutdown
 * notifies everyone of CLOSING, stops the source, and then delete marks the stream removed and
 * nulls its collaborators.
 */
package com.nordara.storm.streaming.pipeline.stream;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.Config;
import com.nordara.storm.analytics.health.TimeChain;
import com.nordara.storm.configs.TranscoderPresetItem;
import com.nordara.storm.configs.app.LiveTranscodingSettings;
import com.nordara.storm.ffmpeg.FFMPEGManager;
import com.nordara.storm.ffmpeg.FFMPEGUnit;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.threads.RedistributeWorker;
import com.nordara.storm.server.threads.executors.NotifyExecutor;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.applications.notification.StreamStatusUpdateNotification;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.applications.statistics.StatPackageTypes;
import com.nordara.storm.streaming.applications.statistics.StreamStatPackage;
import com.nordara.storm.streaming.applications.statistics.UsageStatPackage;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.event.SourceStreamEvent;
import com.nordara.storm.streaming.event.StreamActionEvent;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.MP4FileWriter;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.PipelineType;
import com.nordara.storm.streaming.pipeline.listeners.IStreamStateListener;
import com.nordara.utilities.charset.RandomStringGenerator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Logger;

/**
 * The class is not declared abstract. Several methods cast this to IStreamPipeline, so an instance
 * that does not implement that interface throws ClassCastException on state fan-out, substream
 * creation or stat creation.
 */
public class AbstractVideoStream {

    protected int id;

    //The stream name as it will be displayed for the outside world
    protected String streamKey;

    //The original stream key as it was when provided by the publisher initially
    protected String originalStreamKey;

    /**
     * The application is nulled by delete. Some methods check for null before using it, while
     * others call it directly.
     */
    protected IApplication application;
    /**
     * Replaced by attachSource. Set to null when a non-auto-removable stream loses its source, and
     * again by delete.
     */
    protected ITransportPipeline source;
    /**
     * Volatile so the early CLOSING/CLOSED checks, which run outside synchObject, see the latest
     * value. setState, shutdown and delete write it without taking synchObject.
     */
    protected volatile PipelineState state = PipelineState.INITIALIZED;
    /**
     * Holds the state from before the current transition. The handlers compare it with the new
     * state and notify listeners only on a real change.
     */
    protected volatile PipelineState lastState = PipelineState.INITIALIZED;
    protected long stateUpdateTime = 0;


    /**
     * Copy-on-write lists let iteration run on a snapshot while viewers attach or detach. delete
     * sets both lists to null, which is why several methods check them for null first.
     */
    protected volatile CopyOnWriteArrayList<ITransportPipeline> connectedViewers;
    protected volatile CopyOnWriteArrayList<IOutputPipeline> connectedSubscribers;

    /**
     * Packets wait here for the redistribute worker, which takes them through
     * getMediaPacketFromBuffer.
     */
    protected volatile BlockingQueue<IMediaPacket> mediaPackets;
    /**
     * Keyed by the stream key plus the preset suffix. createSubStreams replaces it on every
     * metadata event.
     */
    protected HashMap<String, SubVideoStream> subStreamsMap;
    /**
     * Set whenever the state becomes PUBLISHED. Stat packages use it for their start time and
     * duration.
     */
    protected long startTime;
    /**
     * The publish flag starts as true. A source reporting PUBLISHED moves the stream to PUBLISHED
     * only while this flag is true.
     */
    protected volatile boolean isPublished = true;
    /**
     * Becomes true after the first publish and is never reset. It decides between UNPUBLISHED,
     * meaning published before, and NOT_PUBLISHED, meaning never published.
     */
    protected volatile boolean wasPublished = false;
    protected long sourceAttachTime;
    /**
     * Set once, in delete. Packet handlers, stat events, shutdown and delete return early once it
     * is true.
     */
    protected volatile Boolean isRemoved = false;

    /**
     * These counters act as per-type sequence numbers: the first video packet gets original ID 1,
     * the second gets 2, and audio counts separately.
     */
    protected volatile int videoPacketCount = 0;
    protected volatile int audioPacketCount = 0;
    protected volatile int dataPacketCount = 0;

    /**
     * Incremented for every attached viewer and never decremented. It therefore counts viewers
     * ever attached, which createStatPackage reports as viewers, while getViewersOnlineCount
     * counts the current ones.
     */
    protected AtomicInteger nextClientID = new AtomicInteger(0);

    protected BandwidthMeter bwMeter;
    protected MediaCache mediaCache;

    /**
     * The pipeline that attachSource hands back to the source to feed, and that it detaches from a
     * replaced source.
     */
    protected IStreamPipeline syncPipeline;

    /**
     * Chooses what a closed or terminated source does. When true, the stream shuts itself down.
     * When false, it resets its buffers and waits for a new source.
     */
    protected boolean isAutoRemovable = true;
    protected Logger logger;
    protected AuthData authData;
    protected MP4FileWriter mp4fileWriter;
    protected StreamStatPackage statPackage;

    protected HashMap<String, Object> optParameters;

    protected RedistributeWorker redistributeWorker;
    /**
     * Guards only the check-and-start of the redistribute worker in wakeWriter.
     */
    protected final Lock lock = new ReentrantLock();

    protected CopyOnWriteArrayList<IStreamStateListener> stateChangeListeners;

    /**
     * Serializes onPublishStateChange and onSourceStateChange, so lastState, state and the fan-out
     * of each transition are not interleaved.
     */
    protected Object synchObject = new Object();

    /**
     * After createSubStreams, this refers to the FFMPEG unit built for the last matched preset.
     */
    protected FFMPEGUnit ffmpegUnit;

    protected boolean interal = false;

    /**
     * Receives one time ring for each audio packet accepted by onAudioPacket.
     */
    private TimeChain audioTimeChain = new TimeChain();


    /**
     * Attaches a source for the stream
     *
     * @param source
     */
    public ITransportPipeline attachSource(ITransportPipeline source) {
        // The returned pipeline is the one the source should feed, not the source passed in. An
        // overwritten source is cut off before it is shut down, so its close leaves this stream be.
        if (this.source != null && this.source != source) {
            this.source.detachTarget(syncPipeline);
            this.source.shutdown();
        }
        this.source = source;
        // Recorded in epoch milliseconds and exposed through getSourceAttachTime.
        this.sourceAttachTime = System.currentTimeMillis();
        return syncPipeline;
    }

    /**
     * Removes the connected source
     */
    public void detachSource() {
        // Delegates to the source's own detachSource. This stream's source field stays set.
        if (source != null)
            source.detachSource();
    }

    /**
     * Returns the source attached to the session
     *
     * @return attached source
     */
    public ITransportPipeline getSource() {
        return source;
    }

    /**
     * Attaches a connection as a viewer of the video stream
     *
     * @param pipe
     */
    public void attachTarget(ITransportPipeline pipe) {
        // The viewer joins the list only while the list exists. The ID and the VIEWER stat event
        // are applied even when it does not.
        if (connectedViewers != null)
            connectedViewers.add(pipe);

        // IDs start at 1 because incrementAndGet runs on a counter that starts at 0. They stay
        // unique for this stream because the counter never goes down.
        pipe.setID(nextClientID.incrementAndGet());
        pipe.onStatTimerEvent(StatEventType.VIEWER);
    }

    /**
     * Removes a connection from the viewers list
     *
     * @param pipe
     */
    public void detachTarget(ITransportPipeline pipe) {
        if (connectedViewers != null)
            connectedViewers.remove(pipe);
    }

    /**
     * A callback method that is accepting a Metadata object
     *
     * @param metaData
     */
    public void onMetadata(StreamMetaData metaData) {
        // The metadata is cached first, so getStreamMetaData and the substreams built below can
        // read it.
        mediaCache.addMetaData(metaData);

        // Dropping the current package makes createStatPackage start a new one, with a new ES ID,
        // the current startTime and type STREAM_UPDATE.
        statPackage = null;
        if (application != null) {
            // This local shadows the field. createStatPackage has already stored the new package
            // in the field.
            StreamStatPackage statPackage = createStatPackage(false);
            if (statPackage != null)
                application.pushStatData(statPackage.copy());
        }

        //When we get a metadata, we know the basic parameters of the incoming stream
        createSubStreams();
    }

    public void onVideoPacket(IVideoPacket videoPacket) {
        // After delete, the media cache and queue are null, so a late packet is dropped here
        // rather than touching them.
        if (isRemoved)
            return;

        // The count is incremented before it is assigned, so IDs start at 1.
        ++videoPacketCount;
        videoPacket.setOriginalID(videoPacketCount);
        mediaCache.add(videoPacket);
        // Queued after caching. wakeWriter then makes sure a worker is draining the queue.
        mediaPackets.add(videoPacket);
        wakeWriter();
    }

    public void onAudioPacket(IAudioPacket audioPacket) {
        if (isRemoved)
            return;

        ++audioPacketCount;
        audioPacket.setOriginalID(audioPacketCount);
        mediaCache.add(audioPacket);
        mediaPackets.add(audioPacket);
        // Records the span this audio packet covers. For example, timestamp 1000 with delta 23
        // adds a ring from 1000 to 1023 carrying the packet's duration.
        audioTimeChain.addTimeRing(audioPacket.getTimestamp().intValue(), audioPacket.getTimestamp().intValue() + audioPacket.getTimestampDelta().intValue(), audioPacket.getDuration());
        wakeWriter();
    }

    public void onDataPacket(IDatapacket dataPacket) {
        // Data packets are counted only. They are not cached or queued, but the writer is still
        // woken.
        ++dataPacketCount;
        wakeWriter();
    }

    /**
     * Will wake the writer thread so it can process and transmit over the sockets
     */
    public void wakeWriter() {
        // tryLock keeps packet handlers from blocking. A caller that finds the lock held skips the
        // wake, because the holder is already checking or starting the worker.
        if (lock.tryLock()) {
            try {
                // Prevents a second copy of the same worker from being submitted while one is
                // active.
                if (redistributeWorker.isRunning())
                    return;
                // The worker is marked running before it is submitted, so a wake arriving before
                // the pool starts it sees it as running.
                redistributeWorker.setRunning();
                ThreadPoolManager.getTransportThreads().execute(redistributeWorker);

            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Returns the next packet from the internal queue. If none is available will wait for specified amount of time
     *
     * @param timeout
     * @param unit
     * @return
     * @throws InterruptedException
     */
    public IMediaPacket getMediaPacketFromBuffer(long timeout, TimeUnit unit) throws InterruptedException {
        // Returns null when no packet arrives within the timeout.
        return mediaPackets.poll(timeout, unit);
    }


    public void onPublishStateChange(boolean isPublished) {
        // Read without synchObject. A stream that is closing or closed ignores publish changes.
        if (state.equals(PipelineState.CLOSING) || state.equals(PipelineState.CLOSED))
            return;

        synchronized (synchObject) {
            this.isPublished = isPublished;
            // Saved so the fan-out at the end runs only when the state actually changes.
            lastState = state;
            stateUpdateTime = System.currentTimeMillis();

            //check if the source is live or if it has been disconnected
            if (isPublished) {
                wasPublished = true;
                // The stream becomes PUBLISHED only when the source itself reports PUBLISHED.
                // Otherwise it waits in AWAITING until onSourceStateChange delivers PUBLISHED
                // while the publish flag is still set.
                if (source != null && source.getState().equals(PipelineState.PUBLISHED)) {
                    state = PipelineState.PUBLISHED;
                    startTime = System.currentTimeMillis();
                    // Sends a fresh STREAM_UPDATE package followed by a usage package covering
                    // this stream and its substreams.
                    StreamStatPackage statPackage = createStatPackage(false);
                    if (statPackage != null)
                        application.pushStatData(statPackage.copy());
                    application.pushStatData(new UsageStatPackage(streamKey, calculateTotalGroupUsage()));
                } else {
                    state = PipelineState.AWAITING;
                }
                logger.info("Stream \"" + streamKey + "\" has been published (new state: " + state + ")");
            } else {
                // For example, unpublishing after an earlier publish gives UNPUBLISHED, while
                // unpublishing a stream that was never published gives NOT_PUBLISHED.
                state = wasPublished ? PipelineState.UNPUBLISHED : PipelineState.NOT_PUBLISHED;
                // An open stat package is closed as STREAM_END and reset, so the next publish
                // starts a new package.
                if (statPackage != null)
                    clearStreamStats();
                logger.info("Stream \"" + streamKey + "\" has been unpublished (new state: " + state + ")");
            }
            // A repeated call that leaves the state unchanged, such as a second publish while
            // AWAITING, sends no notifications.
            if (lastState != state) {
                updateViewersState(state);
                updateSubscribersState(state);
                updateStateListenersState(state);
                updateSubStreamState(state);
            }
        }
    }

    /**
     * Called from the source when its state is updated
     *
     * @param newState
     */
    public void onSourceStateChange(PipelineState newState) {
        //Don't update stream's state when its already closing or its closed
        if (state.equals(PipelineState.CLOSING) || state.equals(PipelineState.CLOSED))
            return;

        synchronized (synchObject) {
            lastState = state;
            stateUpdateTime = System.currentTimeMillis();
            // Source states not listed here leave the state as it is, so lastState equals state
            // and nothing is notified.
            switch (newState) {
                case PUBLISHED:
                    // A live source counts as published only while the publish flag is set.
                    // Otherwise the stream reports UNPUBLISHED or NOT_PUBLISHED according to
                    // wasPublished.
                    if (isPublished) {
                        state = PipelineState.PUBLISHED;
                        startTime = System.currentTimeMillis();
                        logger.info("Stream \"" + streamKey + "\" is now streaming & published! (new state: " + state + ")");
                    } else {
                        state = wasPublished ? PipelineState.UNPUBLISHED : PipelineState.NOT_PUBLISHED;
                        logger.info("Stream \"" + streamKey + "\" is now streaming, but it's not published! (new state: " + state + ")");
                    }

                    //Don't notify SubStreams, because they manage their internal state separately
                    if (!(this instanceof SubVideoStream)) {
                        application.onVideoStreamEvent(new SourceStreamEvent(StreamActionEvent.ENCODER_CONNECTED, streamKey));
                    }
                    break;
                case ERROR:
                    logger.info("Shutting down stream \"" + streamKey + "\" due to an error in the source");
                    if (statPackage != null)
                        clearStreamStats();

                    // After a source error the stream stays open. It returns to AWAITING if
                    // published, so a reconnecting source can resume it.
                    if (isPublished)
                        state = PipelineState.AWAITING;
                    else
                        state = wasPublished ? PipelineState.UNPUBLISHED : PipelineState.NOT_PUBLISHED;
                    logger.info("Shutting source down stream \"" + streamKey + "\" due to an error source! (new state: " + state + ")");

                    if (!(this instanceof SubVideoStream)) {
                        application.onVideoStreamEvent(new SourceStreamEvent(StreamActionEvent.ENCODER_ERROR, streamKey));
                        // Shuts down the substreams but keeps them in the map. The next metadata
                        // event replaces the map.
                        killSubStreams();
                    }
                    break;
                case AUTHORIZATION_FAILED:
                case NOT_FOUND:
                    if (!(this instanceof SubVideoStream))
                        application.onVideoStreamEvent(new SourceStreamEvent(StreamActionEvent.SOURCE_CONNECTION_FAILED, streamKey));
                    // Authorization failure or a missing source ends the stream. CLOSING is set
                    // before shutdown, which sends CLOSING to everyone and deletes the stream.
                    state = PipelineState.CLOSING;
                    logger.info("Stream \"" + streamKey + "\" is shutting down due to source failure (new state: " + state + ")");
                    shutdown();
                    break;

                case TERMINATED:
                case CLOSED:

                    if (!(this instanceof SubVideoStream)) {
                        killSubStreams();
                        application.onVideoStreamEvent(new SourceStreamEvent(StreamActionEvent.ENCODER_DISCONNECTED, streamKey));
                    }
                    // When true, the stream closes with its source. When false, it stays
                    // registered with its viewers attached and waits for a new source.
                    if (isAutoRemovable) {
                        state = PipelineState.CLOSING;
                        if (statPackage != null)
                            clearStreamStats();
                        logger.info("Stream \"" + streamKey + "\" was closed or terminated (new state: " + state + ")");
                        shutdown();
                    } else {
                        if (isPublished)
                            state = PipelineState.AWAITING;
                        else
                            state = wasPublished ? PipelineState.UNPUBLISHED : PipelineState.NOT_PUBLISHED;
                        logger.info("Stream \"" + streamKey + "\" was closed or terminated (new state: " + state + ")");
                        // The cache, queue and source are dropped so a later source does not serve
                        // metadata or packets left by the old one.
                        mediaCache.clear();
                        mediaPackets.clear();
                        source = null;
                        if (statPackage != null)
                            clearStreamStats();
                    }
                    break;
            }
            if (lastState != state) {
                updateViewersState(state);
                updateSubscribersState(state);
                updateStateListenersState(state);
                updateSubStreamState(state);
            }
        }
    }

    /**
     * Re-sends this stream's own state, not newState, to viewers, subscribers and listeners.
     * Substreams are not notified here.
     */
    public void onSubStreamStateUpdate(IStreamPipeline stream, PipelineState newState) {
        //A substream changed its state, so we update viewers, subscribers and listeners
        updateViewersState(state);
        updateSubscribersState(state);
        updateStateListenersState(state);

    }

    protected void updateViewersState(PipelineState newState) {
        if (connectedViewers == null)
            return;
        // Iterates a snapshot. A viewer that throws is logged, and the remaining viewers are still
        // notified.
        Iterator<ITransportPipeline> cachedViewers = connectedViewers.iterator();
        cachedViewers.forEachRemaining((ITransportPipeline s) -> {
            try {
                s.onSourceStateChange(newState);
            } catch (Exception e) {
                logger.error("Error on state update: " + e.getMessage(), e);
            }
        });
    }

    protected void updateStateListenersState(PipelineState newState) {
        if (stateChangeListeners == null)
            return;
        // Each listener receives this stream cast to IStreamPipeline. An exception from one
        // listener does not stop the others.
        Iterator<IStreamStateListener> cachedListeners = stateChangeListeners.iterator();
        cachedListeners.forEachRemaining((IStreamStateListener s) -> {
            try {
                s.onStreamStatusUpdate((IStreamPipeline) this, newState);
            } catch (Exception e) {
                logger.error("Error on state update: " + e.getMessage(), e);
            }
        });
    }

    protected void updateSubscribersState(PipelineState newState) {
        // Subscribers and the application's awaiting connections are notified on worker threads,
        // so this returns before they have seen the new state.
        ThreadPoolManager.getWorkerThreads().execute(new NotifyExecutor(connectedSubscribers, new StreamStatusUpdateNotification((IStreamPipeline) this, newState)));
        // Awaiting connections are notified only while the application reference still exists,
        // because delete nulls it.
        if (application != null)
            application.notifyAwaitingConnections(new StreamStatusUpdateNotification((IStreamPipeline) this, newState));
    }

    protected void updateSubStreamState(PipelineState newState) {
        if (subStreamsMap != null) {
            for (SubVideoStream obj : subStreamsMap.values()) {
                // Each substream receives the parent's new state and handles it itself.
                obj.onParentStateChange(newState);
            }
        }
    }


    protected void createSubStreams() {
        // Each metadata event replaces the map, after closing the substreams made for earlier
        // metadata. When transcoding is disabled, or FFMPEG is unavailable, the map stays empty.
        killSubStreams();
        subStreamsMap = new HashMap<>();
        // Always called, so the application must be set before the first metadata arrives.
        LiveTranscodingSettings liveTranscodingSettings = application.getLiveTranscoderSettings();

        if (liveTranscodingSettings.isEnabled()) {
            logger.info("Preparing a transcoding tasks for: \"" + streamKey + "\"");

            // The enabled check comes first. A stream with transcoding off never reaches the
            // FFMPEG check.
            if (!FFMPEGManager.getIfInitialized() || !FFMPEGManager.getIfEnabled()) {
                logger.error("FFMPEG is not enabled or not initialized, substreams will not be created!");
                return;
            }


            // The defined presets come from the global configuration. The enabled names come from
            // the application's settings.
            Vector<TranscoderPresetItem> presets = Config.getTranscoderSettings().getPresets();

            // Each enabled name is matched against the defined presets by exact name, and the
            // first match wins. With enabled names "hd" and "sd" and only "hd" defined, one
            // substream is created and an error is logged for "sd".
            for (int i = 0; i < liveTranscodingSettings.getEnabledPresets().size(); i++) {
                String presetName = liveTranscodingSettings.getEnabledPresets().get(i);
                boolean isFound = false;
                for (int j = 0; j < presets.size(); j++) {
                    if (presets.get(j).getName().equals(presetName)) {
                        logger.info("Spawning a substream for: \"" + streamKey + "\" called  \"" + streamKey + presets.get(j).getSuffix() + "\"");


                        // The substream gets this stream as its parent, so its state follows
                        // onParentStateChange.
                        SubVideoStream subStream = new SubVideoStream((IStreamPipeline) this, application, presets.get(j));

                        ffmpegUnit = new FFMPEGUnit((IStreamPipeline) this, subStream, presets.get(j));


                        // The key joins the stream key and the suffix; for example "cam1" with
                        // suffix "_720p" gives "cam1_720p". Two presets with the same suffix share
                        // one key, and the later one replaces the earlier in the map.
                        subStreamsMap.put(streamKey + presets.get(j).getSuffix(), subStream);
                        isFound = true;
                        break;
                    }
                }

                if (!isFound)
                    logger.error("No preset called: \"" + presetName + "\" was defined in Transcoder Settings!!");

            }

        }
    }

    /**
     * Shuts down every substream in the map, including ones already removed, without clearing the
     * map.
     */
    protected void killSubStreams() {
        if (this.getSubStreamsMap() != null) {
            for (SubVideoStream subStreamUnit : this.getSubStreamsMap().values()) {
                subStreamUnit.shutdown();
            }
        }
    }


    public void registerStateListener(IStreamStateListener listener) {
        stateChangeListeners.add(listener);
    }

    public boolean unregisterStateListener(IStreamStateListener listener) {
        return stateChangeListeners.remove(listener);
    }

    /**
     * Adds a subscriber to the internal queue
     *
     * @param subscriber
     */
    public void subscribe(IOutputPipeline subscriber) {
        // The contains check keeps a subscriber from being added twice, so it receives each
        // notification once.
        if (!connectedSubscribers.contains(subscriber))
            connectedSubscribers.add(subscriber);
    }

    /**
     * remove a subscriber from the internal queue
     *
     * @param subscriber
     */
    public void unsubscribe(IOutputPipeline subscriber) {
        connectedSubscribers.remove(subscriber);
    }

    protected StreamStatPackage createStatPackage(boolean isFinal) {
        // The current package is reused across calls, so one publish session keeps one ES ID until
        // clearStreamStats or onMetadata resets the field.
        StreamStatPackage statPackage = this.statPackage;
        if (statPackage == null) {
            statPackage = new StreamStatPackage();
            // The ID joins a 5-character random string, an underscore and a timestamp cut by
            // getCutTimestamp with 10.
            statPackage.setEsID(RandomStringGenerator.generateString(5) + "_" + RandomStringGenerator.getCutTimestamp(10));
            statPackage.setStartTime(startTime);
            statPackage.setStreamKey(streamKey);
            statPackage.setType(StatPackageTypes.STREAM_UPDATE);
            this.statPackage = statPackage;
        }
        // The total is viewers ever attached, not the current count, which is taken from the list
        // snapshot on the next line.
        int viewerCount = nextClientID.get();
        int viewerOnlineCount = getViewersOnlineCount();
        long averageBandwidth = getBWMeter().getAverageBandwidth();
        long currentBandwidth = getBWMeter().getCurrentBandwidth();
        long totalTraffic = getBWMeter().getTotalBytesReceived();
        // Values from live substreams are added in. For example, 3 viewers online here plus 2 and
        // 1 on two substreams reports 6 online.
        if (subStreamsMap != null) {
            for (SubVideoStream obj : subStreamsMap.values()) {
                if (!obj.isRemoved) {
                    try {
                        //Get the total headcount
                        viewerCount += obj.nextClientID.get();
                        viewerOnlineCount += obj.getViewersOnlineCount();
                        averageBandwidth += obj.getBWMeter().getAverageBandwidth();
                        currentBandwidth += obj.getBWMeter().getCurrentBandwidth();
                        totalTraffic += obj.getBWMeter().getTotalBytesReceived();
                    } catch (Exception e) {
                        System.out.println(e);
                        e.printStackTrace();
                    }
                }
            }
        }

        statPackage.setViewers(viewerCount);
        statPackage.setViewersOnline(viewerOnlineCount);
        // Measured from startTime, so a stream published at 10,000 ms and sampled at 70,000 ms
        // reports a duration of 60,000.
        statPackage.setDuration(System.currentTimeMillis() - startTime);
        statPackage.setAverageBandwidth(averageBandwidth);
        statPackage.setCurrentBandwidth(currentBandwidth);
        statPackage.setTotalTraffic(totalTraffic);

        // A final package gets an end time and type STREAM_END. The same object stays in the field
        // until the caller clears it.
        if (isFinal) {
            statPackage.setEndTime(System.currentTimeMillis());
            statPackage.setType(StatPackageTypes.STREAM_END);
        }

        return statPackage;
    }

    /**
     * Closes the session's stats: the final package and a usage package are pushed, then the field
     * and bandwidth meter are reset so the next publish starts from zero.
     */
    protected void clearStreamStats() {
        StreamStatPackage statPackage = createStatPackage(true);
        if (statPackage != null)
            application.pushStatData(statPackage.copy());
        application.pushStatData(new UsageStatPackage(streamKey, calculateTotalGroupUsage()));
        this.statPackage = null;
        bwMeter.clear();
    }

    /**
     * Called on a stats timer event
     * Gets all the metrics for the stream and send them to the stats module
     */
    public void onStatTimerEvent(StatEventType type) {
        // A removed stream, or one with no application, sends no stats and does not tick its
        // meter.
        if (isRemoved || application == null)
            return;

    	/*
    	 * Stats are only sent while the stream is published
    	 */
        StreamStatPackage statPackage;
        // Only a PUBLISHED stream pushes packages and forwards the event to viewers and the
        // source.
        if (state.equals(PipelineState.PUBLISHED)) {
            // STREAM and ALL push a stream package, and USAGE pushes a usage package. Any other
            // type, such as VIEWER, pushes nothing here but is still forwarded below.
            switch (type) {
                case STREAM:
                case ALL:
                    statPackage = createStatPackage(false);
                    if (statPackage != null)
                        application.pushStatData(statPackage.copy());
                    break;
                case USAGE:
                    UsageStatPackage usagePackage = new UsageStatPackage();
                    usagePackage.setStreamKey(streamKey);
                    long totalUsage = calculateTotalGroupUsage();
                    usagePackage.setDataUsage(totalUsage);
                    application.pushStatData(usagePackage);
            }

            Iterator<ITransportPipeline> cachedViewers = connectedViewers.iterator();
            // Each viewer receives the same event type. An exception from one is logged and the
            // others continue.
            cachedViewers.forEachRemaining((ITransportPipeline s) -> {
                try {
                    s.onStatTimerEvent(type);
                } catch (Exception e) {
                    logger.error("Error on state update: " + e.getMessage(), e);
                }
            });

            if (source != null)
                source.onStatTimerEvent(type);
        }

        // The meter is ticked on every event for a stream that is not removed, whatever its state.
        bwMeter.onTimerNotify();
    }

    protected long calculateTotalGroupUsage() {
        // Starts with this stream's stashed delta bytes and adds those of each substream that is
        // not removed.
        long totalUsage = bwMeter.getStashedDeltaBytesCount();

        if (subStreamsMap != null) {
            for (SubVideoStream obj : subStreamsMap.values()) {
                if (!obj.isRemoved) {
                    try {
                        totalUsage += obj.getBWMeter().getStashedDeltaBytesCount();
                    } catch (Exception e) {
                        System.out.println(e);
                        e.printStackTrace();
                    }
                }
            }
        }
        return totalUsage;
    }

    /**
     * Tells all the viewers to terminate
     */
    private void terminateViewersConnections() {
        Iterator<ITransportPipeline> cachedViewers = connectedViewers.iterator();
        // Errors from one viewer's shutdown are ignored, so the remaining viewers are still
        // closed.
        cachedViewers.forEachRemaining((ITransportPipeline s) -> {
            try {
                s.shutdown();
            } catch (Exception e) {
            }
        });
    }

    /**
     * Returns an iterator with connected viewers.
     *
     * @return
     */
    public Iterator<ITransportPipeline> getCopyOfConnectedViewers() {
        // A CopyOnWriteArrayList iterator walks a snapshot. It does not show viewers added or
        // removed later and does not support remove.
        return connectedViewers.iterator();
    }

    /**
     * Gets a connection by its internal unique ID
     *
     * @param id
     * @return
     */
    public ITransportPipeline getViewerConnectionByID(int id) {
        // A linear scan of the snapshot. Returns null when no viewer has that ID.
        Iterator<ITransportPipeline> cachedViewers = connectedViewers.iterator();
        while (cachedViewers.hasNext()) {
            ITransportPipeline connection = cachedViewers.next();
            if (connection.getID() == id)
                return connection;
        }
        return null;
    }


    public long getSourceAttachTime() {
        return sourceAttachTime;
    }

    /**
     * Returns internal unique ID of the stream
     *
     * @return
     */
    public int getID() {
        return id;
    }

    /**
     * Returns the unique stream name
     *
     * @return stream name
     */
    public String getStreamKey() {
        return streamKey;
    }

    /**
     * Gets the original publish parameter
     *
     * @return
     */
    public String getOriginalStreamKey() {
        return originalStreamKey;
    }

    /**
     * Return the current state of the stream
     *
     * @return stream state
     */
    public PipelineState getState() {
        return state;
    }

    /**
     * Gets the number of viewers watching the stream
     *
     * @return viewer count
     */
    public int getViewersOnlineCount() {
        // Counts the current snapshot, so it returns 0 once delete has nulled the list.
        AtomicInteger viewerCount = new AtomicInteger(0);
        if (connectedViewers != null) {
            Iterator<ITransportPipeline> cachedViewers = getCopyOfConnectedViewers();
            cachedViewers.forEachRemaining((s) -> viewerCount.getAndIncrement());
        }
        return viewerCount.get();
    }

    public long getStartTime() {
        return startTime;
    }

    public BandwidthMeter getBWMeter() {
        return bwMeter;
    }

    public StreamMetaData getStreamMetaData() {
        // Returns null once delete has dropped the cache.
        if (getMediaCache() != null)
            return getMediaCache().getMetaData();
        return null;
    }

    public int getAudioPacketCount() {
        return audioPacketCount;
    }

    public int getVideoPacketCount() {
        return videoPacketCount;
    }

    public int getDataPacketCount() {
        return dataPacketCount;
    }

    public MediaCache getMediaCache() {
        return mediaCache;
    }

    public boolean isClosed() {
        return state == PipelineState.CLOSED;
    }

    public PipelineType getPipelineType() {
        return PipelineType.TRANSPORT;
    }

    /**
     * Sets the state directly, without any notification or lastState update.
     */
    public void setState(PipelineState state) {
        this.state = state;
    }

    public void setID(int id) {
        this.id = id;
    }

    public AuthData getAuthData() {
        return authData;
    }

    public HashMap<String, SubVideoStream> getSubStreamsMap() {
        return subStreamsMap;
    }


    public IApplication getApplication() {
        return application;
    }


    public void setAuthData(AuthData authData) {
        this.authData = authData;
    }

    /**
     * Does nothing for this stream.
     */
    public void onSubscriptionUpdate(INotification notification) {

    }

    public ISocketConnection getSocketConnection() {
        return null;
    }

    public HashMap<String, Object> getOptParameters() {
        return optParameters;
    }


    public TimeChain getAudioTimeChain() {
        return audioTimeChain;
    }

    public void shutdown() {
        if (isRemoved)
            return;

        // Logged before anything is released, because delete nulls the logger and the application.
        logger.info("Closing down \"" + streamKey + "\" in \"" + application.getName() + "\"");

        // A package exists only if stats were started and not yet cleared. In that case it is
        // closed as STREAM_END and pushed after a usage package.
        if (statPackage != null) {
            StreamStatPackage statPackage = createStatPackage(true);
            application.pushStatData(new UsageStatPackage(streamKey, calculateTotalGroupUsage()));
            if (statPackage != null)
                application.pushStatData(statPackage.copy());
            this.statPackage = null;
        }

        // The stream is removed from the application before anyone is told it is closing.
        if (application != null)
            application.removeStreamByStreamKey(streamKey);

        // Sent to viewers, subscribers, listeners and substreams, and set without synchObject.
        state = PipelineState.CLOSING;
        updateViewersState(state);
        updateSubscribersState(state);
        updateStateListenersState(state);
        updateSubStreamState(state);

        // Skips a source that is already closing or closed, so its shutdown is not started again.
        if (source != null && !source.getState().equals(PipelineState.CLOSING) && !source.getState().equals(PipelineState.CLOSED))
            source.shutdown();
        else
            logger.info("Source for \"" + streamKey + "\" in \"" + application.getName() + "\" is Closed or already Closing");

        // Subclass hook, run before the shared resources are released.
        additionalDelete();
        delete();
    }

    public boolean isInternal() {
        return interal;
    }

    public long getStateUpdateTime() {
        return stateUpdateTime;
    }

    protected void additionalDelete() {

    }

    /**
     * delete can run directly or through shutdown. The isRemoved flag makes a second call do
     * nothing.
     */
    public void delete() {
        if (isRemoved)
            return;

        // Set first so packet handlers and stat events stop using the fields that are released
        // below.
        isRemoved = true;
        logger.info("Deleting stream \"" + streamKey + "\" from: \"" + application.getName() + "\"");

        // Overrides the CLOSING state set by shutdown. isClosed reports true from here on.
        state = PipelineState.CLOSED;

        // Each resource is released only if present, so a partly built stream can still be
        // deleted.
        if (bwMeter != null)
            bwMeter.destroy();
        if (mediaCache != null)
            mediaCache.delete();
        if (mediaPackets != null)
            mediaPackets.clear();
        if (connectedViewers != null)
            connectedViewers.clear();
        if (connectedSubscribers != null)
            connectedSubscribers.clear();
        if (redistributeWorker != null)
            redistributeWorker.delete();
        if (stateChangeListeners != null)
            stateChangeListeners.clear();

        // The references are dropped after clearing. Later calls depend on the isRemoved guards
        // rather than on these fields.
        redistributeWorker = null;
        connectedViewers = null;
        connectedSubscribers = null;
        mediaPackets = null;

        mediaCache = null;
        bwMeter = null;

        application = null;
        logger = null;

        source = null;
        stateChangeListeners = null;
        ffmpegUnit = null;
    }


}
