/*
 * Stat packages from the streams arrive in pushStatData. End packages go to StatisticsManager at
 * once. Update packages wait in two queues, and transfer usage is summed in megabytes per cloud
 * id. A per-application single-thread timer drains all three in sendReports. The constructor
 * starts the base stats timer first, then the static cloud services and this timer, and registers
 * the application as the pull listener so that pull streams are created and shut down through
 * onAdd and onRemove.
 */
package com.nordara.storm.streaming.applications;

import com.nordara.sockets.util.NamedThreadFactory;
import com.nordara.storm.cloud.CloudService;
import com.nordara.storm.cloud.ResourceWrapper;
import com.nordara.storm.cloud.models.Cloud;
import com.nordara.storm.cloud.models.IPullListener;
import com.nordara.storm.cloud.models.Source;
import com.nordara.storm.cloud.models.TransferUsed;
import com.nordara.storm.cloud.rabbitmq.models.RAWStreamPacket;
import com.nordara.storm.cloud.rabbitmq.models.RAWViewerPacket;
import com.nordara.storm.cloud.statistics.StatisticsManager;
import com.nordara.storm.cloud.statistics.models.StatsStream;
import com.nordara.storm.cloud.statistics.models.StatsViewer;
import com.nordara.storm.cloud.statistics.models.Type;
import com.nordara.storm.configs.app.ApplicationSettings;
import com.nordara.storm.configs.app.CloudMQTTSettings;
import com.nordara.storm.server.ReportingManager;
import com.nordara.storm.streaming.applications.statistics.IStatPackage;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.applications.statistics.StatPackageTypes;
import com.nordara.storm.streaming.applications.statistics.StreamStatPackage;
import com.nordara.storm.streaming.applications.statistics.UsageStatPackage;
import com.nordara.storm.streaming.applications.statistics.ViewerStatPackage;
import com.nordara.storm.streaming.authorization.AuthData;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.source.RTMPPullSource;
import com.nordara.storm.streaming.pipeline.stream.CloudVideoStream;
import com.nordara.storm.streaming.pipeline.stream.SubVideoStream;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;

/**
 * Application of type "cloudOrigin": its streams are CloudVideoStreams whose data comes from the
 * cloud REST API, kept current by RabbitMQ messages. A stream key may publish only while the API
 * knows it and its cloud is active, not expired and under its transfer limit. Published PULL
 * streams are pulled in over RTMP. Statistics go out through StatisticsManager: stream and viewer
 * figures every StreamStatFrequency seconds, transfer usage every UsageStatFrequency seconds, and
 * the collected lists every ReportFrequency seconds; a finished stream or viewer is sent at once.
 */
public class CloudOriginApplication extends AbstractApplication implements IApplication, IPullListener {

    /**
     * Divisor from bytes to megabytes; for example, 5,242,880 bytes become 5.0.
     */
    private static final float BYTES_PER_MB = 1024f * 1024f;

    /**
     * Single-threaded, so the three scheduled tasks never run at the same time as each other. It
     * is created in startCloud and stopped in delete.
     */
    private ScheduledExecutorService cloudTimer;

    /**
     * Update packets waiting for the next sendReports. The queues are concurrent because stream
     * threads add to them while the timer thread drains them.
     */
    private final Queue<RAWStreamPacket> streamReports = new ConcurrentLinkedQueue<>();
    private final Queue<RAWViewerPacket> viewerReports = new ConcurrentLinkedQueue<>();
    /**
     * Megabytes used per cloud id since the last report. For example, packages of 1.0 and 0.5 MB
     * for cloud 7 leave 1.5 under key 7.
     */
    private final ConcurrentHashMap<Integer, Float> transferReports = new ConcurrentHashMap<>();

    public CloudOriginApplication(ApplicationSettings settings) {
        super(settings, ApplicationType.CLOUD_ORIGIN);
        logger.info("Cloud origin application \"" + name + "\" has been created");
        startTimer();
        startCloud();
    }

    /**
     * CloudService and StatisticsManager are static and set up once, by the first cloud
     * application. A failure is logged and reported; the application stays, with what did start.
     */
    private void startCloud() {
        try {
            // Passing this registers the application as the IPullListener whose onAdd and onRemove
            // handle pull streams.
            CloudService.initialize(settings.getCloudAPISettings(), settings.getCloudMQTTSettings(), this);
        } catch (Exception e) {
            reportFailure("CloudService", e);
        }
        try {
            // InetAddress.getLocalHost can throw UnknownHostException; it is caught below like any
            // other start failure.
            StatisticsManager.initialize(InetAddress.getLocalHost().getHostAddress());
        } catch (Exception e) {
            reportFailure("StatisticsManager", e);
        }

        CloudMQTTSettings mqttSettings = settings.getCloudMQTTSettings();
        // Created even when the services above failed, so delete always has a timer to stop.
        cloudTimer = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Cloud-Stats-" + name));
        // Each period is in seconds, and the first run comes after one period, not at once.
        schedule(() -> onStatTimerEvent(StatEventType.ALL), mqttSettings.getStreamStatsFrequency());
        schedule(() -> onStatTimerEvent(StatEventType.USAGE), mqttSettings.getUsageStatsFrequency());
        schedule(this::sendReports, mqttSettings.getReportFrequency());
    }

    private void schedule(Runnable task, int seconds) {
        // A task that throws under scheduleAtFixedRate gets no further runs, so each task is
        // wrapped to log and keep its schedule.
        cloudTimer.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (Exception e) {
                logger.error("Cloud statistics of \"" + name + "\" failed: " + e.getMessage(), e);
            }
        }, seconds, seconds, TimeUnit.SECONDS);
    }

    private void reportFailure(String part, Exception e) {
        logger.error(part + " could not start for \"" + name + "\": " + e.getMessage(), e);
        ReportingManager.reportMessage(Level.FATAL, part + " could not start: " + e.getMessage());
    }

    /**
     * The cached cloud data of a key, asked from the API when it is not cached; null when unknown.
     */
    private ResourceWrapper getCloudData(String streamKey) {
        try {
            // Any failure of the lookup becomes null, which the callers treat the same as an
            // unknown key.
            return CloudService.getStream(streamKey);
        } catch (Exception e) {
            logger.error("Cloud data for \"" + streamKey + "\" could not be read: " + e.getMessage());
            return null;
        }
    }

    @Override
    public IStreamPipeline createVideoStream(String streamKey, IApplication app, boolean isAutoRemovable) {
        // The cloud data may be null here and is passed on as it is.
        CloudVideoStream videoStream = new CloudVideoStream(streamKey, this, isAutoRemovable, getCloudData(streamKey));
        videoStream.initialize();
        return videoStream;
    }

    /**
     * A sub-stream this server created for its own transcoder may publish. Any other key must be
     * known to the API, and its cloud active, not expired and under its transfer limit.
     */
    @Override
    public boolean makePublishAuthorization(AuthData authData, String streamKey, String ipAddress) {
        // Checked before the API lookup, so the server's own sub-streams never need cloud data.
        if (getStreamByStreamKey(streamKey) instanceof SubVideoStream) {
            return true;
        }
        ResourceWrapper cloudData = getCloudData(streamKey);
        // A missing wrapper and a wrapper without a stream both count as an unknown key.
        if (cloudData == null || cloudData.getStream() == null) {
            logger.warn("Unknown cloud stream key \"" + streamKey + "\" from " + ipAddress);
            return false;
        }
        Cloud cloud = cloudData.getCloud();
        // All three conditions must hold; for example, an active cloud that has expired is
        // refused.
        return cloud.isActive() && !cloud.isExpired() && !cloud.isTransferLimitReached();
    }

    @Override
    public void onAdd(ResourceWrapper pullResource) {
        Source source = pullResource.getStream().getSource();
        if (source == null) {
            logger.warn("Pull stream \"" + pullResource.getStreamKey() + "\" has no source");
            return;
        }
        // The stream is not auto-removable; when no stream comes back, nothing is pulled.
        IStreamPipeline videoStream = createStreamByStreamKey(pullResource.getStreamKey(), false);
        if (videoStream != null) {
            RTMPPullSource.createWithNoAuth(source.getHost(), source.getApplicationName(), source.getStreamName(), videoStream);
        }
    }

    @Override
    public void onRemove(String streamKey) {
        // An unknown key is ignored.
        IStreamPipeline videoStream = getStreamByStreamKey(streamKey);
        if (videoStream != null) {
            videoStream.shutdown();
        }
    }

    /**
     * Turns the streams' stat packages into cloud statistics. Packages of keys the cloud cache
     * does not hold (such as transcoded sub-streams) are left out.
     */
    @Override
    public void pushStatData(IStatPackage statPackage) {
        try {
            switch (statPackage.getStatType()) {
                case STREAM_UPDATE:
                case STREAM_END:
                    pushStreamStat((StreamStatPackage) statPackage);
                    break;
                case VIEWER_UPDATE:
                case VIEWER_END:
                    pushViewerStat((ViewerStatPackage) statPackage);
                    break;
                case TRANSFER_USAGE:
                    UsageStatPackage usage = (UsageStatPackage) statPackage;
                    // Reads only the cache through getResources, never the API, so stats for
                    // uncached keys are dropped rather than fetched.
                    ResourceWrapper cloudData = CloudService.getResources().get(usage.getStreamKey());
                    // Zero or negative usage adds nothing, so no empty entry is made for a cloud.
                    if (cloudData != null && usage.getDataUsage() > 0) {
                        transferReports.merge(cloudData.getCloud().getCloudId(), usage.getDataUsage() / BYTES_PER_MB, Float::sum);
                    }
                    break;
            }
        } catch (Exception e) {
            // Also catches a package whose class does not match its stat type, because the cast
            // then throws.
            logger.error("Statistics could not be sent: " + statPackage + " (" + e.getMessage() + ")");
        }
    }

    private void pushStreamStat(StreamStatPackage stat) throws Exception {
        // Like the transfer case, this is a cache read only.
        ResourceWrapper cloudData = CloudService.getResources().get(stat.getStreamKey());
        if (cloudData == null || cloudData.getStream() == null) {
            return;
        }
        StatsStream model = StatisticsManager.createStreamModel(cloudData.getCloud().getCloudId(), stat.getEsID(),
                stat.getAverageBandwidth(), stat.getCurrentBandwidth(), stat.getTotalTraffic(), stat.getDuration(),
                stat.getViewers(), stat.getViewersOnline(), stat.getStartTime(), cloudData.getStream());
        // An end package is sent at once with its end time; an update package waits for the next
        // report.
        if (stat.getStatType() == StatPackageTypes.STREAM_END) {
            model.setEndTime(stat.getEndTime());
            StatisticsManager.finishStream(model);
        } else {
            streamReports.add(new RAWStreamPacket(Type.UPDATE, model));
        }
    }

    private void pushViewerStat(ViewerStatPackage stat) throws Exception {
        ResourceWrapper cloudData = CloudService.getResources().get(stat.getStreamKey());
        if (cloudData == null || cloudData.getStream() == null) {
            return;
        }
        // Data usage is converted from bytes to MB, as in the transfer case.
        StatsViewer model = StatisticsManager.createViewerModel(stat.getEsID(), cloudData.getCloud().getCloudId(),
                stat.getDevice(), stat.getDataUsage() / BYTES_PER_MB, stat.getIPAddress(), stat.getCurrentTime(),
                cloudData.getStream());
        if (stat.getStatType() == StatPackageTypes.VIEWER_END) {
            model.setEndTime(stat.getEndTime());
            StatisticsManager.finishViewer(model);
        } else {
            viewerReports.add(new RAWViewerPacket(Type.UPDATE, model));
        }
    }

    private void sendReports() {
        try {
            // drain empties each queue. The batch calls run even when the drained list is empty.
            StatisticsManager.batchStream(drain(streamReports));
            StatisticsManager.batchViewer(drain(viewerReports));
            if (!transferReports.isEmpty()) {
                List<TransferUsed> transfers = new ArrayList<>();
                for (Integer cloudId : transferReports.keySet()) {
                    // remove takes the summed value and clears the key in one atomic step. A merge
                    // that arrives after it starts a new entry for the next report, so no usage is
                    // counted twice or lost.
                    transfers.add(new TransferUsed(cloudId, transferReports.remove(cloudId)));
                }
                StatisticsManager.batchTransferUsed(transfers);
            }
        } catch (Exception e) {
            logger.error("Cloud statistics could not be sent: " + e.getMessage());
        }
    }

    private static <T> List<T> drain(Queue<T> queue) {
        List<T> list = new ArrayList<>();
        // Polls until the queue is empty; items added while draining may be taken into this list.
        for (T item = queue.poll(); item != null; item = queue.poll()) {
            list.add(item);
        }
        return list;
    }

    /**
     * Stops the timers, shuts every stream down and sends what statistics are left. The shared
     * CloudService keeps running.
     */
    @Override
    public void delete() {
        // Scheduled runs stop first. sendReports then runs after the streams are shut down, so it
        // carries whatever they queued up to that point.
        cloudTimer.shutdownNow();
        super.delete();
        sendReports();
    }
}
