/*
 * Holds one stream's statistics snapshot: bandwidth, traffic, duration, viewer counts and start
 * and end times, keyed by esID, cloudID and stream key. The two package-private constructors fill
 * the fields and fix the type as STREAM_UPDATE or STREAM_END, the end variant adding endTime. Code
 * outside the package builds packages with the public no-argument constructor plus setters, which
 * leaves type null until setType is called. copy returns a separate instance with the same values,
 * so one snapshot can be altered without touching another.
 */
package com.nordara.storm.streaming.applications.statistics;

public class StreamStatPackage implements IStatPackage {
    private String esID;
    private int cloudID;

    /**
     * Numeric fields start at 0, so a package built with the no-argument constructor reports zeros
     * until set.
     */
    private long averageBandwidth = 0;
    private long currentBandwidth = 0;
    private long totalTraffic = 0;
    private long duration = 0;
    private int viewers = 0;
    private int viewersOnline = 0;

    private long startTime = 0;
    private long endTime = 0;
    private String streamKey;

    private StatPackageTypes type;

    public StreamStatPackage(){

    }

    /**
     * Builds an in-progress snapshot: endTime keeps its 0 default and type is STREAM_UPDATE;
     * visible only inside this package.
     */
    StreamStatPackage(String esID, int cloudID, String streamKey, long averageBandwidth, long currentBandwidth,
                      long totalTraffic, long duration, int viewers,  int viewersOnline,
                      long startTime){
        this.esID=esID;
        this.cloudID=cloudID;
        this.streamKey=streamKey;
        this.averageBandwidth=averageBandwidth;
        this.currentBandwidth=currentBandwidth;
        this.totalTraffic=totalTraffic;
        this.duration=duration;
        this.viewers=viewers;
        this.viewersOnline=viewersOnline;
        this.startTime=startTime;
        this.type=StatPackageTypes.STREAM_UPDATE;
    }

    /**
     * Same as the update constructor but also records endTime and tags the package STREAM_END.
     */
    StreamStatPackage(String esID, int cloudID, String streamKey, long averageBandwidth, long currentBandwidth,
                      long totalTraffic, long duration, int viewers, int viewersOnline,
                      long startTime, long endTime){
        this.esID=esID;
        this.cloudID=cloudID;
        this.streamKey=streamKey;
        this.averageBandwidth=averageBandwidth;
        this.currentBandwidth=currentBandwidth;
        this.totalTraffic=totalTraffic;
        this.duration=duration;
        this.viewers=viewers;
        this.viewersOnline=viewersOnline;
        this.startTime=startTime;
        this.endTime=endTime;
        this.type=StatPackageTypes.STREAM_END;
    }

    /**
     * Copies every field through the setters, type included; the two Strings are immutable, so
     * sharing them keeps the copy independent.
     */
    public StreamStatPackage copy(){
        StreamStatPackage copy=new StreamStatPackage();
        copy.setEsID(this.esID);
        copy.setCloudID(this.cloudID);
        copy.setStreamKey(this.streamKey);
        copy.setAverageBandwidth(this.averageBandwidth);
        copy.setCurrentBandwidth(this.currentBandwidth);
        copy.setTotalTraffic(this.totalTraffic);
        copy.setDuration(this.duration);
        copy.setViewers(this.viewers);
        copy.setViewersOnline(this.viewersOnline);
        copy.setStartTime(this.startTime);
        copy.setEndTime(this.endTime);
        copy.setType(this.type);
        return copy;
    }

    public String getEsID() {
        return esID;
    }

    public int getCloudID() {
        return cloudID;
    }

    /**
     * Widens the stored long to float; values above 2^24 (16777216) may come back rounded, as with
     * the other float getters.
     */
    public float getAverageBandwidth() {
        return averageBandwidth;
    }

    public float getCurrentBandwidth() {
        return currentBandwidth;
    }

    public float getTotalTraffic() {
        return totalTraffic;
    }

    public float getDuration() {
        return duration;
    }

    public int getViewers() {
        return viewers;
    }

    public int getViewersOnline() {
        return viewersOnline;
    }

    public long getStartTime(){
        return startTime;
    }

    public long getEndTime(){
        return endTime;
    }

    public String getStreamKey() { return streamKey; }

    /**
     * Implements IStatPackage; returns null if the package came from the no-argument constructor
     * and setType was never called.
     */
    public StatPackageTypes getStatType(){
        return type;
    }

    public void setEsID(String esID) {
        this.esID = esID;
    }

    public void setCloudID(int cloudID) {
        this.cloudID = cloudID;
    }

    public void setAverageBandwidth(long averageBandwidth) {
        this.averageBandwidth = averageBandwidth;
    }

    public void setCurrentBandwidth(long currentBandwidth) {
        this.currentBandwidth = currentBandwidth;
    }

    public void setTotalTraffic(long totalTraffic) {
        this.totalTraffic = totalTraffic;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setViewers(int viewers) {
        this.viewers = viewers;
    }

    public void setViewersOnline(int viewersOnline) {
        this.viewersOnline = viewersOnline;
    }

    public void setStartTime(long startTime){ this.startTime=startTime; }

    public void setEndTime(long endTime){ this.endTime=endTime; }

    public void setStreamKey(String streamKey) { this.streamKey=streamKey; }

    /**
     * Lets users of the no-argument constructor choose STREAM_UPDATE or STREAM_END, which the
     * package-private constructors otherwise set themselves.
     */
    public void setType(StatPackageTypes type){
        this.type=type;
    }

    @Override
    public String toString(){
        return "StreamStat: esID: "+esID+" | streamKey: "+streamKey+" | averageBandwidth: "+averageBandwidth
                +" | currentBandwidth: "+currentBandwidth+" | totalTraffic: "+totalTraffic+" | duration: "+duration
                +" | viewers: "+viewers+" | viewersOnline: "+viewersOnline+" | startTime: "+startTime
                +" | endType: "+endTime+" | type: "+type;
    }
}
