/*
 * Records one viewer's statistics for a stream: identifiers, the Device, IP address, current and
 * end times and data usage. Package-private constructors tag it VIEWER_UPDATE, leaving endTime at
 * 0, or VIEWER_END with an end time; the public no-argument constructor with setters leaves type
 * null until setType is called. copy duplicates the values into a new instance, though the Device
 * object itself is shared.
 */
package com.nordara.storm.streaming.applications.statistics;

import com.nordara.storm.cloud.models.Device;

public class ViewerStatPackage implements IStatPackage{

    private String esID;
    private int cloudID;
    private Device device;
    private String ipAddress;

    /**
     * Default to 0; endTime stays 0 in update packages.
     */
    private long currentTime = 0;
    private long endTime = 0;
    private long dataUsage=0;

    private String streamKey;

    private StatPackageTypes type;

    public ViewerStatPackage(){

    }

    /**
     * Update form: endTime keeps its 0 default and type is VIEWER_UPDATE.
     */
    ViewerStatPackage(String esID, int cloudID, String streamKey, Device device, String ipAddress,
                      long currentTime, long dataUsage){
        this.esID=esID;
        this.cloudID=cloudID;
        this.device=device;
        this.ipAddress=ipAddress;
        this.currentTime=currentTime;
        this.streamKey=streamKey;
        this.dataUsage=dataUsage;
        this.type=StatPackageTypes.VIEWER_UPDATE;
    }

    /**
     * End form: adds endTime and tags the package VIEWER_END.
     */
    ViewerStatPackage(String esID, int cloudID, String streamKey, Device device, String ipAddress,
                      long currentTime, long endTime, long dataUsage){
        this.esID=esID;
        this.cloudID=cloudID;
        this.device=device;
        this.ipAddress=ipAddress;
        this.currentTime=currentTime;
        this.endTime=endTime;
        this.streamKey=streamKey;
        this.dataUsage=dataUsage;
        this.type=StatPackageTypes.VIEWER_END;
    }

    /**
     * setDevice stores the reference it gets, so the copy and the source point to the same Device;
     * changing it through one shows in the other.
     */
    public ViewerStatPackage copy(){
        ViewerStatPackage copy=new ViewerStatPackage();
        copy.setEsID(this.esID);
        copy.setCloudID(this.cloudID);
        copy.setDevice(this.device);
        copy.setIpAddress(this.ipAddress);
        copy.setCurrentTime(this.currentTime);
        copy.setEndTime(this.endTime);
        copy.setStreamKey(this.streamKey);
        copy.setDataUsage(this.dataUsage);
        copy.setType(this.type);
        return copy;
    }

    public String getEsID() {
        return esID;
    }

    public int getCloudID() {
        return cloudID;
    }

    public Device getDevice() {
        return device;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public long getCurrentTime(){
        return currentTime;
    }

    public long getEndTime(){
        return endTime;
    }

    public String getStreamKey(){ return streamKey; }

    /**
     * Returns the long usage as float, so very large byte counts may be rounded.
     */
    public float getDataUsage(){ return dataUsage; }

    public StatPackageTypes getStatType(){
        return type;
    }

    public void setEsID(String esID) {
        this.esID = esID;
    }

    public void setCloudID(int cloudID) {
        this.cloudID = cloudID;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setCurrentTime(long currentTime){
        this.currentTime=currentTime;
    }

    public void setEndTime(long endTime){
        this.endTime=endTime;
    }

    public void setStreamKey(String streamKey){
        this.streamKey=streamKey;
    }

    public void setDataUsage(long dataUsage){
        this.dataUsage=dataUsage;
    }

    public void setType(StatPackageTypes type) {
        this.type = type;
    }

    @Override
    public String toString(){
        // Omits cloudID, device and IP address from the summary.
        return "ViewerStat esID: "+esID+" | currentTime: "+currentTime+" | endTime: "+endTime
                +" | dataUsage: "+dataUsage+" | streamKey: "+streamKey+" | type: "+type;
    }
}
