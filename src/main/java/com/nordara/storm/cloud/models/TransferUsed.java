/*
 * Plain holder pairing a cloud id with a float data-usage figure; the no-argument constructor
 * leaves the id null and the usage at 0.0 for setters to fill.
 */
package com.nordara.storm.cloud.models;

public class TransferUsed {
    private Integer cloudId;
    private float dataUsageMb;

    public TransferUsed(){}

    public TransferUsed(Integer cloudId, float dataUsageMb){
        this.cloudId = cloudId;
        this.dataUsageMb = dataUsageMb;
    }


    public Integer getCloudId() {
        return cloudId;
    }

    public void setCloudId(Integer cloudId) {
        this.cloudId = cloudId;
    }

    public float getDataUsageMb() {
        return dataUsageMb;
    }

    public void setDataUsageMb(float dataUsageMb) {
        this.dataUsageMb = dataUsageMb;
    }
}
