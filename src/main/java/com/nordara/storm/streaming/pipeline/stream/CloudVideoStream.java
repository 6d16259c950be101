/*
 * A video stream whose metadata and lifecycle follow a cloud-side resource. It registers as a
 * listener on the wrapped cloud data and copies title, subtitle, theme, thumbnail, splashscreen
 * and countdown into optParameters. Its publish state comes from the cloud stream's published
 * flag. The cloud callbacks keep those parameters current, and they shut the stream down when the
 * account is inactive, over its transfer limit, expired, or when the stream is removed. Outside
 * PASSTHROUGH mode, createSubStreams spawns one SubVideoStream per transcoder preset smaller than
 * the incoming video. State changes run under synchObject and are pushed to viewers, subscribers
 * and substreams only when the state actually changes.
 */
package com.nordara.storm.streaming.pipeline.stream;

import com.nordara.storm.Config;
import com.nordara.storm.cloud.CloudService;
import com.nordara.storm.cloud.ResourceWrapper;
import com.nordara.storm.cloud.models.Cloud;
import com.nordara.storm.cloud.models.Countdown;
import com.nordara.storm.cloud.models.ICloudChangeListener;
import com.nordara.storm.cloud.models.Source;
import com.nordara.storm.cloud.models.Stream;
import com.nordara.storm.cloud.models.Target;
import com.nordara.storm.cloud.models.Theme;
import com.nordara.storm.configs.TranscoderPresetItem;
import com.nordara.storm.ffmpeg.FFMPEGManager;
import com.nordara.storm.ffmpeg.FFMPEGUnit;
import com.nordara.storm.server.threads.RedistributeWorker;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.statistics.UsageStatPackage;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.authorization.AuthMethod;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.MP4FileWriter;
import com.nordara.storm.streaming.pipeline.OBSFixPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.harness.RTMPPlaybackHarness;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.json.JSONObject;

public final class CloudVideoStream extends AbstractVideoStream implements IStreamPipeline, ICloudChangeListener {
    private static final boolean IS_DEBUG = true;
    /**
     * Process-wide counters: instanceCreated supplies each new stream's id, and instanceCount is
     * raised alongside it on construction.
     */
    public static AtomicInteger instanceCount = new AtomicInteger(0);
    public static AtomicInteger instanceCreated = new AtomicInteger(0);

    /**
     * The cloud-side resource this stream mirrors; it stays registered as a listener until
     * additionalDelete removes it.
     */
    private ResourceWrapper cloudData;

    public CloudVideoStream(String streamKey, IApplication application, boolean isAutoRemovable, ResourceWrapper cloudData) {
        logger = LogManager.getLogger(CloudVideoStream.class);
        logger.info("Creating new Cloud Stream: \"" + streamKey + "\" in: \"" + application.getName() + "\" (static: " + !isAutoRemovable + ")");

        startTime = System.currentTimeMillis();

        this.cloudData = cloudData;
        this.cloudData.addListener(this);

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
        optParameters = new HashMap<>();

        // Seed optParameters from the cloud record; theme is set only when the stream has one,
        // while countdown is always present, either as JSON or as an explicit null.
        optParameters.put("title", cloudData.getStream().getName());
        optParameters.put("subtitle", cloudData.getStream().getDescription());

        if(cloudData.getStream().getTheme() != null) {
            optParameters.put("theme", cloudData.getStream().getTheme().getTheme());
        }

        optParameters.put("thumbnail", cloudData.getStream().getThumbnail());
        optParameters.put("splashscreen", cloudData.getStream().getSplashscreen());

        if(cloudData.getStream().getCountdown().isCountdown()) {
            optParameters.put("countdown", createCountdownData(cloudData.getStream().getCountdown()));
        } else {
            optParameters.put("countdown", null);
        }

        // Sets the initial state from the cloud flag once the lists and application are in place;
        // a published stream reaches PUBLISHED only if a source is already attached and
        // publishing, otherwise AWAITING.
        onPublishStateChange(cloudData.getStream().isPublished());

        this.id = instanceCreated.incrementAndGet();
        instanceCount.incrementAndGet();
    }

    @Override
    public void initialize() {
        // Recording is attached here rather than in the constructor, and the MP4 writer becomes a
        // target only when the application has recording enabled.
        if(application.getRecordingSettings().isEnabled()) {
            mp4fileWriter = new MP4FileWriter(this, application);
            attachTarget(mp4fileWriter);
        }
    }

    @Override
    protected void createSubStreams() {
        // PASSTHROUGH streams skip transcoding entirely and leave the existing substream map
        // untouched.
        if(cloudData.getStream().getEncoderMode().equals("PASSTHROUGH")) {
            return;
        }

        logger.info("Preparing a transcoding tasks for: \"" + streamKey + "\"");

        // A new map is made on every call, after closing the substreams of an earlier call.
        killSubStreams();
        this.subStreamsMap = new HashMap<>();

        // If FFMPEG is not initialized or not enabled, the fresh map stays empty and only an error
        // is logged.
        if(FFMPEGManager.getIfInitialized() && FFMPEGManager.getIfEnabled()) {
            Vector<TranscoderPresetItem> presets = Config.getTranscoderSettings().getPresets();

            for(int i = 0 ; i < presets.size() ; i++) {
                TranscoderPresetItem presetItem = presets.get(i);

                // Both dimensions must be strictly smaller than the source metadata: a 1920x1080
                // source spawns a 1280x720 preset, but not 1920x1080 (equal) or 1280x1080 (equal
                // height).
                if(presetItem.getVideoWidth() < this.getMediaCache().getMetaData().getWidth() && presetItem.getVideoHeight() < this.getMediaCache().getMetaData().getHeight()) {
                    logger.info("Spawning a substream for: \"" + streamKey + "\" called  \"" + streamKey + presetItem.getSuffix() + "\"");

                    // Each substream gets credential-based auth data and an FFMPEGUnit built from
                    // this stream, the substream and the preset, and is keyed by streamKey plus
                    // the preset suffix.
                    SubVideoStream subStream = new SubVideoStream(this, this.application, presetItem);
                    subStream.setAuthData(new AuthData("admin", "<password>", AuthMethod.CREDENTIALS));
                    this.ffmpegUnit = new FFMPEGUnit(this, subStream, presetItem);

                    subStreamsMap.put(streamKey + presetItem.getSuffix(), subStream);
                }
            }
        } else {
            logger.error("FFMPEG is not initialized or available for CloudVideoStream");
        }
    }

    @Override
    public void onPublishStateChange(boolean isPublished) {
        // Updates are ignored once the stream is closing, so a late cloud event cannot move it
        // back to AWAITING or PUBLISHED.
        if(state.equals(PipelineState.CLOSING) || state.equals(PipelineState.CLOSING)) {
            return;
        }

        synchronized (synchObject) {
            // The stored flag is read from the cloud record, while the branch below follows the
            // argument; the callers in this class pass the value from that same record.
            this.isPublished = cloudData.getStream().isPublished();

            this.lastState = state;

            if (isPublished){
                wasPublished = true;

                // Only a source that is itself publishing makes the stream PUBLISHED; then the
                // start time is reset and a stat package copy plus a group usage package are
                // pushed to the application.
                if(source != null && source.getState().equals(PipelineState.PUBLISHED)) {
                    state = PipelineState.PUBLISHED;
                    startTime = System.currentTimeMillis();
                    application.pushStatData(createStatPackage(false).copy());
                    application.pushStatData(new UsageStatPackage(streamKey, calculateTotalGroupUsage()));
                } else {
                    state = PipelineState.AWAITING;
                }

                logger.info("Stream \"" + streamKey + "\" has been published (new state: " + state + ")");
            }
            else {
                // UNPUBLISHED means the stream was published at some point; NOT_PUBLISHED means it
                // never was.
                state = wasPublished ? PipelineState.UNPUBLISHED : PipelineState.NOT_PUBLISHED;

                if(statPackage != null) {
                    clearStreamStats();
                }

                logger.info("Stream \"" + streamKey + "\" has been unpublished (new state: " + state + ")");
            }

            // Notifications go out only on a real change; for example, a repeated unpublish leaves
            // NOT_PUBLISHED as it is and sends nothing.
            if(lastState != state) {
                updateViewersState(state);
                updateSubscribersState(state);
                updateSubStreamState(state);
            }
        }
    }

    private JSONObject createCountdownData(Countdown countdown) {
        // A fresh SimpleDateFormat per call, because that class is not thread-safe; both dates are
        // formatted in the JVM's default time zone, and the countdown's own timezone is sent as a
        // separate field.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = countdown.getStartDate();
        Date createDate = cloudData.getStream().getCreatedAt();
        String startDateString = dateFormat.format(startDate);
        String createDateString = dateFormat.format(createDate);

        JSONObject countDownObject = new JSONObject();

        countDownObject.put("startTime", startDateString);
        countDownObject.put("createTime", createDateString);
        countDownObject.put("timezone", countdown.getTimezone());

        return  countDownObject;
    }

    @Override
    public void onCloudUpdate(Cloud cloud) {
        // Each condition is checked on its own with no early return, so every true condition logs
        // its warning and calls shutdown.
        boolean isUserActive = cloud.isActive();

        if(!isUserActive) {
            logger.warn("User is not active anymore!");
            this.shutdown();
        }

        boolean isTransferLimitReached = cloud.isTransferLimitReached();

        if(isTransferLimitReached) {
            logger.warn("Transfer limit has been reached!");
            this.shutdown();
        }

        boolean isExpired = cloud.isExpired();

        if(isExpired) {
            logger.warn("Subscription has expired!");
            this.shutdown();
        }
    }

    @Override
    public void onCloudUpdate(Stream stream) {
        logger.info("Updating basic data for Cloud Stream: \"" + streamKey + "\" in: \"" + application.getName() + "\"");

        // Values come from cloudData rather than the passed stream, except the countdown flag; the
        // theme is left to the theme callbacks.
        optParameters.put("title", cloudData.getStream().getName());
        optParameters.put("thumbnail", cloudData.getStream().getThumbnail());
        optParameters.put("splashscreen", cloudData.getStream().getSplashscreen());
        optParameters.put("subtitle", cloudData.getStream().getDescription());

        if(stream.getCountdown().isCountdown()) {
            optParameters.put("countdown", createCountdownData(cloudData.getStream().getCountdown()));
        } else {
            optParameters.put("countdown", null);
        }

        // Publish handling runs only when the cloud flag differs from the stored one, so an
        // ordinary metadata edit does not touch the state.
        if(isPublished != cloudData.getStream().isPublished()) {
            onPublishStateChange(cloudData.getStream().isPublished());
        }
    }

    @Override
    public void onCloudRemove(Stream stream) {
        logger.warn("Deleting Cloud Stream: \"" + streamKey + "\" in: \"" + application.getName() + "\"");
        this.shutdown();
    }

    /**
     * Source and target changes are only printed; they leave stream state and parameters
     * untouched.
     */
    @Override
    public void onCloudUpdate(Source source) {
        System.out.println("onCloudStreamUpdate -> Source");
    }

    @Override
    public void onCloudRemove(Source source) {
        System.out.println("onCloudRemove -> Source");
    }

    @Override
    public void onCloudUpdate(ArrayList<Target> targets) {
        System.out.println("onCloudStreamUpdate -> Targets");
    }

    @Override
    public void onCloudUpdate(Target target) {
        System.out.println("onCloudStreamUpdate -> Target");
    }

    @Override
    public void onCloudRemove(Target target) {
        System.out.println("onCloudRemove -> Target");
    }

    @Override
    public void onCloudUpdate(Theme theme) {
        logger.warn("Theme for Cloud Stream: \"" + streamKey + "\" in: \"" + application.getName() + "\" has been updated!");

        // A missing theme leaves the previous value in place; clearing it happens in
        // onCloudRemove(Theme).
        if (cloudData.getStream().getTheme() != null) {
            optParameters.put("theme", cloudData.getStream().getTheme().getTheme());
        }
    }

    @Override
    public void onCloudRemove(Theme theme) {
        logger.warn("Theme for Cloud Stream: \"" + streamKey + "\" in: \"" + application.getName() + "\" has been removed!");
        optParameters.put("theme", null);
    }

    @Override
    public int getViewersOnlineCount() {
        AtomicInteger viewerCount = new AtomicInteger(0);

        if(connectedViewers != null) {
            Iterator<ITransportPipeline> cachedViewers = connectedViewers.iterator();
            cachedViewers.forEachRemaining((s) -> {
                // Counts outside viewers only: playback harnesses and internal pipelines are
                // skipped, and a viewer counts when PUBLISHED or HIBERNATED, so one published
                // outside viewer, one internal viewer and one hibernated outside viewer give 2.
                if(!(s instanceof RTMPPlaybackHarness) && !(s.isInternal())) {
                    if(s.getState().equals(PipelineState.PUBLISHED) || s.getState().equals(PipelineState.HIBERNATED)) {
                        viewerCount.getAndIncrement();
                    }
                }
            });
        }

        return viewerCount.get();
    }


    @Override
    public VideoStreamType getVideoStreamType() {
        return VideoStreamType.CLOUD_VIDEO_STREAM;
    }

    @Override
    protected void additionalDelete() {
        // The listener is removed first so no further cloud callbacks reach the deleted stream,
        // then the cloud service is told the resource is gone.
        this.cloudData.removeListener(this);
        CloudService.resourceDeleted(this.cloudData);
    }

    @Override
    public void makeError() {

    }
}
