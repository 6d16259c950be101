/*
 * Pairs a stream key with a data usage figure; its type is always TRANSFER_USAGE whichever
 * constructor builds it, and it keeps Object's toString.
 */
package com.nordara.storm.streaming.applications.statistics;

public class UsageStatPackage implements IStatPackage {

    private String streamKey;
    /**
     * Defaults to 0 when the no-argument constructor is used.
     */
    private long dataUsage;

    public UsageStatPackage(){

    }

    public UsageStatPackage(String streamKey, long dataUsage){
        this.streamKey = streamKey;
        this.dataUsage = dataUsage;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setDataUsage(long dataUsage) {
        this.dataUsage = dataUsage;
    }

    public long getDataUsage() {
        return dataUsage;
    }

    @Override
    public StatPackageTypes getStatType(){
        return StatPackageTypes.TRANSFER_USAGE;
    }
}
