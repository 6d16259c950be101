/*
 * Mutable record of one stream's traffic and audience figures for one statistics report, built by
 * StatisticsManager.createStreamModel and serialized inside a RAWStreamPacket. The constructor
 * fills every field except endTime, which starts null. StatisticsManager.updateStream forces
 * endTime back to null and finishStream requires it to be set, so a non-null endTime marks a
 * finished record. serverIp must be non-null for either send. Values are stored as passed, with no
 * unit conversion or checks.
 */
package com.nordara.storm.cloud.statistics.models;

public class StatsStream {
    private String esId;
    private Integer cloudId;
    private Integer streamId;
    private String streamKey;
    private String streamName;
    /**
     * The factory fills this with the path of the stream's thumbnail image, or null when the
     * stream has no such image.
     */
    private String streamThumbUrl;

    /**
     * Both StatisticsManager send methods throw when this is null, so clearing it through
     * setServerIp stops further reports for this record.
     */
    private String serverIp;

    /**
     * Bandwidth, traffic and duration are copied as given; no unit is applied or checked here.
     */
    private float avgBandwidth;
    private float currentBandwidth;
    private float totalTraffic;
    private float duration;

    /**
     * viewers and viewersOnline are two separate counts from the caller; nothing here keeps one
     * within the bounds of the other.
     */
    private int viewers;
    private int viewersOnline;

    private Long startTime;
    /**
     * The constructor never sets this, so every new record starts with no end time.
     */
    private Long endTime;

    public StatsStream(String esId, Integer cloudId, Integer streamId, String streamKey, String streamName, String streamThumbUrl, String serverIp, float avgBandwidth, float currentBandwidth, float totalTraffic, float duration, int viewers, int viewersOnline, Long startTime) {
        this.esId = esId;
        this.cloudId = cloudId;
        this.serverIp = serverIp;
        this.streamId = streamId;
        this.streamKey = streamKey;
        this.streamName = streamName;
        this.streamThumbUrl = streamThumbUrl;
        this.avgBandwidth = avgBandwidth;
        this.currentBandwidth = currentBandwidth;
        this.totalTraffic = totalTraffic;
        this.duration = duration;
        this.viewers = viewers;
        this.viewersOnline = viewersOnline;
        this.startTime = startTime;
    }

    public String getEsId() {
        return esId;
    }

    public void setEsId(String esId) {
        this.esId = esId;
    }

    public Integer getCloudId() {
        return cloudId;
    }

    public void setCloudId(Integer cloudId) {
        this.cloudId = cloudId;
    }

    public Integer getStreamId() {
        return streamId;
    }

    public void setStreamId(Integer streamId) {
        this.streamId = streamId;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public String getStreamThumbUrl() {
        return streamThumbUrl;
    }

    public void setStreamThumbUrl(String streamThumbUrl) {
        this.streamThumbUrl = streamThumbUrl;
    }

    public float getAvgBandwidth() {
        return avgBandwidth;
    }

    public void setAvgBandwidth(float avgBandwidth) {
        this.avgBandwidth = avgBandwidth;
    }

    public float getCurrentBandwidth() {
        return currentBandwidth;
    }

    public void setCurrentBandwidth(float currentBandwidth) {
        this.currentBandwidth = currentBandwidth;
    }

    public float getTotalTraffic() {
        return totalTraffic;
    }

    public void setTotalTraffic(float totalTraffic) {
        this.totalTraffic = totalTraffic;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public int getViewers() {
        return viewers;
    }

    public void setViewers(int viewers) {
        this.viewers = viewers;
    }

    public int getViewersOnline() {
        return viewersOnline;
    }

    public void setViewersOnline(int viewersOnline) {
        this.viewersOnline = viewersOnline;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    /**
     * Must be called with a non-null time before StatisticsManager.finishStream; updateStream
     * overwrites it with null.
     */
    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }
}
