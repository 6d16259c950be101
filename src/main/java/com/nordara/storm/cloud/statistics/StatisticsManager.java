/*
 * Builds statistics records for viewers and streams and publishes them as serialized packets
 * through RabbitMQManager. initialize must run first, because it stores the server IP in a static
 * field. Both model factories copy that IP into every record and refuse to work without it. Update
 * methods clear a record's end time before sending an UPDATE packet, while finish methods require
 * an end time already set and send a FINISH packet. Batch methods wrap prebuilt raw packets or
 * transfer records into one list packet per call.
 */
package com.nordara.storm.cloud.statistics;

import com.nordara.storm.cloud.models.Device;
import com.nordara.storm.cloud.models.Image;
import com.nordara.storm.cloud.models.Stream;
import com.nordara.storm.cloud.models.TransferUsed;
import com.nordara.storm.cloud.rabbitmq.RabbitMQManager;
import com.nordara.storm.cloud.rabbitmq.models.RAWStreamPacket;
import com.nordara.storm.cloud.rabbitmq.models.RAWStreamsListPacket;
import com.nordara.storm.cloud.rabbitmq.models.RAWViewerPacket;
import com.nordara.storm.cloud.rabbitmq.models.RAWViewersListPacket;
import com.nordara.storm.cloud.rabbitmq.models.StormServerRestartedPacket;
import com.nordara.storm.cloud.rabbitmq.models.TransferUsedPacket;
import com.nordara.storm.cloud.statistics.models.StatsStream;
import com.nordara.storm.cloud.statistics.models.StatsViewer;
import com.nordara.storm.cloud.statistics.models.Type;

import java.util.List;

public class StatisticsManager {
    /**
     * Name of the thumbnail image variant that both model factories look up on the stream.
     */
    public static final String THUMBNAIL_SIZE_NAME = "128x72";
    /**
     * Set only by initialize and null until then, so either factory called earlier throws.
     */
    private static String serverIp;

    /**
     * The IP is stored before the restart packet is sent, so records built afterwards carry the
     * same IP as the announcement.
     */
    public static void initialize(String serverIp) throws Exception {
        StatisticsManager.serverIp = serverIp;
        RabbitMQManager.sendMessage(new StormServerRestartedPacket(serverIp).toString());
    }

    public static StatsViewer createViewerModel(String esId, Integer cloudId, Device device, float dataUsageMb, String clientIp, Long startTime, Stream stream) {
        if (serverIp == null)
            throw new RuntimeException("Server ip is null");
        if (stream == null)
            throw new RuntimeException("Stream is null");
        // A missing thumbnail variant gives a null thumbPath rather than an error, so records are
        // still built for streams without that image.
        Image img = stream.getImage(stream.getThumbnail(), THUMBNAIL_SIZE_NAME);
        String thumbPath = (img != null) ? img.getPath() : null;
        return new StatsViewer(esId, cloudId, stream.getId(), stream.getStreamKey(), stream.getName(), thumbPath, device, dataUsageMb, serverIp, clientIp, startTime);
    }

    public static StatsStream createStreamModel(Integer cloudId, String esId, float avgBandwidth, float currentBandwidth, float totalTraffic, float duration, int viewers, int viewersOnline, Long startTime, Stream stream) {
        if (serverIp == null)
            throw new RuntimeException("Server ip is null");
        if (stream == null)
            throw new RuntimeException("Stream is null");
        Image img = stream.getImage(stream.getThumbnail(), THUMBNAIL_SIZE_NAME);
        String thumbPath = (img != null) ? img.getPath() : null;
        return new StatsStream(esId, cloudId, stream.getId(), stream.getStreamKey(), stream.getName(), thumbPath, serverIp, avgBandwidth, currentBandwidth, totalTraffic, duration, viewers, viewersOnline, startTime);
    }

    public static void updateStream(StatsStream statsStream) throws Exception {
        if (statsStream.getServerIp() == null)
            throw new RuntimeException("Server ip is null");
        // Clearing the end time marks the record as still running; an end time set before this
        // call is lost.
        statsStream.setEndTime(null);
        RabbitMQManager.sendMessage(streamToRawPacket(statsStream, Type.UPDATE));
    }

    public static void finishStream(StatsStream statsStream) throws Exception {
        if (statsStream.getServerIp() == null)
            throw new RuntimeException("Server ip is null");
        // finishStream does not set the end time itself; the caller must call setEndTime first or
        // this throws.
        if (statsStream.getEndTime() == null)
            throw new RuntimeException("End time is null");
        RabbitMQManager.sendMessage(streamToRawPacket(statsStream, Type.FINISH));
    }

    public static void updateViewer(StatsViewer statsViewer) throws Exception {
        if (statsViewer.getServerIp() == null)
            throw new RuntimeException("Server ip is null");
        statsViewer.setEndTime(null);
        RabbitMQManager.sendMessage(viewerToRawPacket(statsViewer, Type.UPDATE));
    }

    public static void finishViewer(StatsViewer statsViewer) throws Exception {
        if (statsViewer.getServerIp() == null)
            throw new RuntimeException("Server ip is null");
        if (statsViewer.getEndTime() == null)
            throw new RuntimeException("End time is null");
        RabbitMQManager.sendMessage(viewerToRawPacket(statsViewer, Type.FINISH));
    }

    public static void batchViewer(List<RAWViewerPacket> list) throws Exception {
        // An empty list sends nothing, so no empty list packet is published.
        if (list.size() == 0)
            return;
        RabbitMQManager.sendMessage(new RAWViewersListPacket(list).toString());
    }

    public static void batchStream(List<RAWStreamPacket> list) throws Exception {
        if (list.size() == 0)
            return;
        RabbitMQManager.sendMessage(new RAWStreamsListPacket(list).toString());
    }

    public static void batchTransferUsed(List<TransferUsed> list) throws Exception {
        // Unlike the other batch sends, this one has no empty-list check and passes an explicit
        // destination name and an empty string to the three-argument send.
        RabbitMQManager.sendMessage(new TransferUsedPacket(list).toString(), "ex.storm.main.PARSETRANSFER", "");
    }

    /**
     * The packet's toString output is the exact text that is published.
     */
    private static String viewerToRawPacket(StatsViewer statsViewer, Type type) {
        return new RAWViewerPacket(type, statsViewer).toString();
    }

    private static String streamToRawPacket(StatsStream statsStream, Type type) {
        return new RAWStreamPacket(type, statsStream).toString();
    }
}
