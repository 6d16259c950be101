/*
 * Holds one viewer session for statistics. It records the stream watched (ids, key, name,
 * thumbnail URL), the viewer's device and data usage, the server and client addresses, and the
 * session's start and end. Only endTime can change after construction.
 */
package com.nordara.storm.cloud.statistics.models;

import com.nordara.storm.cloud.models.Device;

/**
 * Viewer statistics record, the viewer counterpart of StatsStream. Every field except endTime comes
 * from the constructor. endTime stays null until set: StatisticsManager clears it for UPDATE
 * packets and requires it for FINISH packets.
 */
public class StatsViewer {
    private String esId;
    private Integer cloudId;
    private Integer streamId;
    private String streamKey;
    private String streamName;
    private String streamThumbUrl;

    private Device device;
    /**
     * A primitive float, so unlike the boxed ids and times it can never be null; it defaults to
     * nothing and is set only by the constructor.
     */
    private float dataUsageMb;

    private String serverIp;
    private String clientIp;

    /**
     * Boxed, so a caller may pass null, and the value is stored as given.
     */
    private Long startTime;
    /**
     * Nothing here ties endTime to startTime; an end earlier than the start is stored as given.
     */
    private Long endTime;

    public StatsViewer(String esId, Integer cloudId, Integer streamId, String streamKey, String streamName, String streamThumbUrl, Device device, float dataUsageMb, String serverIp, String clientIp, Long startTime) {
        this.esId = esId;
        this.cloudId = cloudId;
        this.streamId = streamId;
        this.streamKey = streamKey;
        this.streamName = streamName;
        this.streamThumbUrl = streamThumbUrl;
        this.device = device;
        this.dataUsageMb = dataUsageMb;
        this.serverIp = serverIp;
        this.clientIp = clientIp;
        this.startTime = startTime;
    }

    public String getEsId() {
        return esId;
    }

    public Integer getCloudId() {
        return cloudId;
    }

    public Integer getStreamId() {
        return streamId;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getStreamThumbUrl() {
        return streamThumbUrl;
    }

    public Device getDevice() {
        return device;
    }

    public float getDataUsageMb() {
        return dataUsageMb;
    }

    public String getServerIp() {
        return serverIp;
    }

    public String getClientIp() {
        return clientIp;
    }

    public Long getStartTime() {
        return startTime;
    }

    /**
     * Null for a running viewer. It must be set before finishViewer.
     */
    public Long getEndTime() {
        return endTime;
    }

    /**
     * The only mutator in this class; it takes any value, null included.
     */
    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }
}
