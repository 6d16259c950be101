/*
 * Holds one application's live streams, keyed by stream key, and governs their life cycle. Streams
 * are created, reused or replaced under synchObject, within the licensed broadcast limit. Readers
 * get copies of the map's values so they can iterate without holding the lock. Once delete() sets
 * the removal flags, stream lookups and creations return null and addStreamToList does nothing. A
 * single-thread scheduler drives onStatTimerEvent every two seconds, which passes each tick to
 * every stream, and connections waiting in awaitingList are notified on the worker pool.
 */
package com.nordara.storm.streaming.applications;

import com.nordara.storm.configs.app.ApplicationSettings;
import com.nordara.storm.configs.app.DVRSettings;
import com.nordara.storm.configs.app.LiveTranscodingSettings;
import com.nordara.storm.configs.app.MP4MuxerSettings;
import com.nordara.storm.configs.app.RecordingSettings;
import com.nordara.storm.configs.app.SecureStreamSettings;
import com.nordara.storm.configs.app.rtmp.RTMPControllerSettings;
import com.nordara.storm.licensing.LicenseManager;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.threads.executors.NotifyExecutor;
import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.event.IStreamEvent;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.stream.VideoStream;
import com.nordara.utilities.strings.MD5Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AbstractApplication {

    private static final int DEFAULT_STAT_FREQUENCY = 2;

    protected Logger logger;

    protected String name;
    protected long startDate;
    /**
     * Counts every stream this class creates or adds. It is only ever incremented here, so it is
     * not the live count that getStreamCount gives.
     */
    protected volatile AtomicInteger createdStreamsCount = new AtomicInteger(0);

    /**
     * Lock guarding changes to streamList and awaitingList; the HashMap is not thread-safe on its
     * own.
     */
    protected final Object synchObject = new Object();

    protected ApplicationType applicationType;

    protected HashMap<String, IStreamPipeline> streamList;
    protected volatile CopyOnWriteArrayList<IOutputPipeline> awaitingList;
    /**
     * delete() sets both flags together. Public methods read them at the top without taking the
     * lock.
     */
    protected volatile boolean isRemoved = false;
    protected volatile boolean isRemoving = false;

    protected LiveTranscodingSettings liveTranscodingSettings;
    protected ApplicationSettings settings;

    private ScheduledExecutorService executorService;
    private ScheduledFuture<?> statTimer;

    public AbstractApplication() {
    }

    protected AbstractApplication(ApplicationSettings settings, ApplicationType applicationType) {
        this.settings = settings;
        this.name = settings.getName();
        this.applicationType = applicationType;
        this.startDate = System.currentTimeMillis();
        this.logger = LogManager.getLogger(getClass());
        this.streamList = new HashMap<>();
        this.awaitingList = new CopyOnWriteArrayList<>();
        this.liveTranscodingSettings = settings.getLiveTranscoderSettings();
    }

    /**
     * Application timer, triggered every DEFAULT_STAT_FREQUENCY seconds which
     * collect statistics data.
     */
    public void startTimer() {
        this.executorService = Executors.newScheduledThreadPool(1);
        // The first tick runs at once (delay 0), then every 2 seconds at a fixed rate; the single
        // thread never runs two ticks at once.
        statTimer = this.executorService.scheduleAtFixedRate(() -> {
            try {
                onStatTimerEvent(StatEventType.TOUCH);
            } catch (Exception e) {
                // Any exception from a tick cancels the schedule, so statistics stop until
                // startTimer is called again.
                if (!statTimer.isCancelled()) {
                    statTimer.cancel(false);
                }
            }
        }, 0, DEFAULT_STAT_FREQUENCY, TimeUnit.SECONDS);
    }

    public void stopTimer() {
        if (statTimer != null && !statTimer.isDone()) {
            // cancel(true) may interrupt a tick in progress. Clearing the reference makes a second
            // call do nothing.
            statTimer.cancel(true);
        }
        statTimer = null;
    }

    public String getName() {
        return name;
    }

    public long getStartDate() {
        return startDate;
    }

    public int getCreatedStreamsCount() {
        return createdStreamsCount.get();
    }

    public IStreamPipeline getStreamByStreamKey(String streamKey) {

        if (isRemoving || isRemoved) {
            return null;
        }

        IStreamPipeline stream = streamList.get(streamKey);

        if (stream != null) {
            // A CLOSING or CLOSED stream is reported as absent, although it stays in the map.
            if (stream.getState().equals(PipelineState.CLOSING) || stream.getState().equals(PipelineState.CLOSED)) {
                return null;
            }
            return stream;
        }
        return null;
    }

    public ArrayList<IStreamPipeline> getStreamList() {
        synchronized (this.synchObject) {
            // Builds a new list from the values, so the caller can iterate while other threads
            // change the map.
            return (ArrayList<IStreamPipeline>) streamList.values().stream().collect(Collectors.toList());
        }
    }

    public int getStreamCount() {
        // Counts every entry whatever its state, hibernated and closed ones included; this is the
        // figure checked against the license limit.
        return streamList != null ? streamList.size() : 0;
    }

    public int getViewerConnectionCount() {
        int numberOfViewers = 0;
        if (this.streamList != null) {
            // Sums over a copy, so the lock is not held while each stream's viewer count is read.
            ArrayList<IStreamPipeline> streamList = getVideoStreamList();

            for (int i = 0; i < streamList.size(); i++) {
                numberOfViewers += streamList.get(i).getViewersOnlineCount();
            }
        }
        return numberOfViewers;
    }

    public ArrayList<IStreamPipeline> getVideoStreamList() {
        synchronized (this.synchObject) {
            Collection<IStreamPipeline> values = streamList.values();
            return new ArrayList<IStreamPipeline>(values);
        }
    }

    public boolean removeStreamByStreamKey(String streamName) {
        synchronized (this.synchObject) {
            if (streamList.remove(streamName) != null) {
                return true;
            }
            return false;
        }
    }

    public IStreamPipeline createStreamByStreamKey(String streamName) {
        return createStreamByStreamKey(streamName, true);
    }

    /**
     * There are three cases under the lock. A HIBERNATED stream under the key is reset to
     * INITIALIZED and returned without counting as new. Any other existing stream is shut down and
     * replaced by a fresh one if the limit allows, and an empty key gets a fresh stream if the
     * limit allows. The method returns null during removal or when the limit is reached.
     */
    public IStreamPipeline createStreamByStreamKey(String streamName, boolean autoRemovable) {

        if (isRemoving || isRemoved) {
            return null;
        }

        synchronized (this.synchObject) {
            IStreamPipeline videoStream = streamList.get(streamName);

            if ((videoStream != null) && (videoStream.getState().equals(PipelineState.HIBERNATED))) {
                logger.info("Resurrecting \"" + videoStream.getStreamKey() + "\" with new source!");
                videoStream.setState(PipelineState.INITIALIZED);
                return videoStream;
            }

            if ((videoStream != null) && (videoStream.getState().equals(PipelineState.HIBERNATED) == false)) {
                logger.info("Closing old \"" + videoStream.getStreamKey() + "\" and staring a new one!");
                videoStream.shutdown();

                // The old stream is still in the map during this check, so it counts toward the
                // limit. With a limit of 5 and 5 entries including it, null is returned and the
                // old stream, already shut down, stays in the map.
                if (isCreatingBroadcastsAllowed()) {
                    // The cast holds only when the concrete subclass implements IApplication;
                    // otherwise it throws ClassCastException.
                    videoStream = createVideoStream(streamName, (IApplication) this, autoRemovable);
                    streamList.put(streamName, videoStream);
                    createdStreamsCount.incrementAndGet();
                    return videoStream;
                } else {
                    logger.warn("Max broadcast count for application: \"" + this.name + "\" has been reached");
                    return null;
                }
            }

            if (videoStream == null) {

                if (isCreatingBroadcastsAllowed()) {
                    videoStream = createVideoStream(streamName, (IApplication) this, autoRemovable);
                    streamList.put(streamName, videoStream);
                    createdStreamsCount.incrementAndGet();
                    return videoStream;
                } else {
                    logger.warn("Max broadcast count for application: \"" + this.name + "\" has been reached");
                    return null;
                }
            }

            return null;
        }

    }

    public long getTotalBandwidth() {

        long bandwidth = 0;

        ArrayList<IStreamPipeline> streamList = getStreamList();

        for (int i = 0; i < streamList.size(); i++) {
            bandwidth += streamList.get(i).getBWMeter().getCurrentBandwidth();
        }

        return bandwidth;
    }

    public IStreamPipeline createVideoStream(String streamKey, IApplication app, boolean isAutoRemovable) {
        // The app argument is not used; the new stream is always bound to this application.
        return new VideoStream(streamKey, (IApplication) this, isAutoRemovable);
    }

    /**
     * Returns the existing stream in any state, or creates one if the broadcast limit allows.
     */
    public IStreamPipeline getOrCreateStreamByStreamKey(String streamKey) {

        if (isRemoving || isRemoved) {
            return null;
        }

        synchronized (this.synchObject) {

            IStreamPipeline videoStream = streamList.get(streamKey);

            if (videoStream == null) {

                if (isCreatingBroadcastsAllowed()) {
                    videoStream = createVideoStream(streamKey, (IApplication) this, true);
                    streamList.put(streamKey, videoStream);
                    createdStreamsCount.incrementAndGet();
                    logger.info("No stream with name \"" + streamKey + "\" has been found in application:  \"" + name
                            + "\"  found - creating new one!");
                } else {
                    logger.warn("Max broadcast count for application: \"" + this.name + "\" has been reached");
                    return null;
                }
            }

            return videoStream;
        }
    }

    public IStreamPipeline getOrCreateSubStreamByStreamKey(String streamKey) {

        if (isRemoving || isRemoved) {
            return null;
        }

        synchronized (this.synchObject) {
            IStreamPipeline videoStream = streamList.get(streamKey);

            // Unlike getOrCreateStreamByStreamKey, this path does not check the broadcast limit.
            if (videoStream == null) {
                videoStream = createVideoStream(streamKey, (IApplication) this, true);
                streamList.put(streamKey, videoStream);
                createdStreamsCount.incrementAndGet();
                logger.info("No stream with name \"" + streamKey + "\" has been found in application:  \"" + name
                        + "\"  found - creating new one!");
            }

            return videoStream;
        }
    }

    /**
     * Stores the given stream under its own key, replacing whatever was there, and counts it as
     * created even when it replaced an entry.
     */
    public void addStreamToList(IStreamPipeline subStream) {

        if (isRemoving || isRemoved) {
            return;
        }

        synchronized (this.synchObject) {
            IStreamPipeline videoStream = streamList.get(subStream.getStreamKey());
            if (videoStream != null) {
                streamList.remove(videoStream);
            }
            streamList.put(subStream.getStreamKey(), subStream);
            createdStreamsCount.incrementAndGet();
        }
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onVideoStreamEvent(IStreamEvent streamEvent) {

    }

    public void onStatTimerEvent(StatEventType type) {
        if (!isRemoving && !isRemoved && this.streamList != null) {
            // Ticks each stream from a copy of the map's values, so streams added or removed
            // during the pass are not seen.
            ArrayList<IStreamPipeline> streamList = getVideoStreamList();

            for (int i = 0; i < streamList.size(); i++) {
                streamList.get(i).onStatTimerEvent(type);
            }
        }
    }

    public LiveTranscodingSettings getLiveTranscoderSettings() {
        return this.liveTranscodingSettings;
    }

    public void notifyAwaitingConnections(INotification notification) {
        // The worker receives the list itself, not a copy. Because it is copy-on-write, any
        // iteration sees a fixed snapshot while elements are added or removed.
        ThreadPoolManager.getWorkerThreads().execute(new NotifyExecutor(this.awaitingList, notification));
    }

    public void addToAwaitingList(IOutputPipeline element) {
        synchronized (this.synchObject) {
            awaitingList.add(element);
        }
    }

    public void removeFromWaitingList(IOutputPipeline element) {
        synchronized (this.synchObject) {
            awaitingList.remove(element);
        }
    }

    /**
     * A value of -1 from LicenseManager means no limit. Otherwise the current map size must be
     * below it: with a limit of 3, 2 entries allow another and 3 do not.
     */
    private boolean isCreatingBroadcastsAllowed() {
        int liveBroadcastCount = getStreamCount();
        int maxBroadcastLimit = LicenseManager.getMaxBroadcastCount();

        if (maxBroadcastLimit == -1) {
            return true;
        } else {
            if (liveBroadcastCount < maxBroadcastLimit) {
                return true;
            }
        }

        return false;
    }

    public ApplicationType getApplicationType() {
        return this.applicationType;
    }

    /**
     * True while SecureStream is off. Otherwise the token is "<issue time in ms>:<hash>", the hash
     * being md5 (Base64) of password + viewer IP (with CheckViewerIP) + issue time, and it holds
     * for TokenLifespan seconds.
     */
    public boolean isTokenValid(String viewerToken, String viewerIP) {
        SecureStreamSettings secureSettings = getSecuritySettings();
        if (!secureSettings.isEnabled())
            return true;
        if (viewerToken == null || viewerToken.indexOf(':') < 0)
            return false;

        // For token "5000:xyz", issueTime is "5000". "xyz" must equal the MD5 string of the
        // password, the viewer IP (or "" when CheckViewerIP is off) and "5000".
        String issueTime = viewerToken.substring(0, viewerToken.indexOf(':'));
        try {
            String hash = MD5Utilities.MD5ToString(secureSettings.getPassword() + (secureSettings.isCheckViewerIP() ? viewerIP : "") + issueTime);
            // The age in ms must fall between 0 and lifespan times 1000. With TokenLifespan 60, a
            // token issued 30,000 ms ago passes, while one issued 61,000 ms ago or in the future
            // fails. A non-numeric issue time throws and yields false.
            long age = System.currentTimeMillis() - Long.parseLong(issueTime);
            return hash.equals(viewerToken.substring(viewerToken.indexOf(':') + 1)) && age >= 0 && age <= secureSettings.getTokenLifespan() * 1000L;
        } catch (Exception e) {
            return false;
        }
    }

    public RTMPControllerSettings getRTMPControllerSettings() {
        return settings.getRTMPControllerSettings();
    }

    public SecureStreamSettings getSecuritySettings() {
        return settings.getSecureStreamSettings();
    }

    public MP4MuxerSettings getMP4MuxerSettings() {
        return settings.getMP4MuxerSettings();
    }

    public DVRSettings getDvrSettings() {
        return settings.getDvrSettings();
    }

    public RecordingSettings getRecordingSettings() {
        return settings.getRecordingSettings();
    }

    /**
     * Stops the stats timer and shuts every stream down.
     */
    public void delete() {
        // A second call returns at once. The flags are set only after every stream is shut down,
        // so lookups and creations still work while shutdown is in progress.
        if (isRemoving || isRemoved)
            return;

        logger.info("Deleting application \"" + name + "\"");
        stopTimer();
        for (IStreamPipeline stream : getVideoStreamList())
            stream.shutdown();
        isRemoving = true;
        isRemoved = true;
    }

}
