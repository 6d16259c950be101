/*
 * Value object holding a cloud's id and four boolean status flags, bound to JSON by Jackson.
 * Equality and hashing cover all five fields, so two instances that differ in only one flag are
 * unequal and hash differently. StreamResponse embeds one next to a Stream.
 */
package com.nordara.storm.cloud.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class Cloud {
    /**
     * Boxed so it can be null when absent; Objects.equals and Objects.hash treat two null ids as
     * equal.
     */
    private Integer cloudId;

    /**
     * The explicit name keeps the "is" prefix in JSON, which Jackson would otherwise strip when
     * deriving the name from the isActive getter.
     */
    @JsonProperty(value = "isActive")
    private boolean isActive;

    @JsonProperty(value = "isExpired")
    private boolean isExpired;

    @JsonProperty(value = "isTranscoding")
    private boolean isTranscoding;

    @JsonProperty(value = "isTransferLimitReached")
    private boolean isTransferLimitReached;

    public Cloud() {

    }

    public Integer getCloudId() {
        return cloudId;
    }

    public void setCloudId(Integer cloudId) {
        this.cloudId = cloudId;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public void setExpired(boolean expired) {
        isExpired = expired;
    }

    public boolean isTranscoding() {
        return isTranscoding;
    }

    public void setTranscoding(boolean transcoding) {
        isTranscoding = transcoding;
    }

    public boolean isTransferLimitReached() {
        return isTransferLimitReached;
    }

    public void setTransferLimitReached(boolean transferLimitReached) {
        isTransferLimitReached = transferLimitReached;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // plain Cloud.
        if (o == null || getClass() != o.getClass()) return false;
        Cloud cloud = (Cloud) o;
        return isActive == cloud.isActive &&
                isExpired == cloud.isExpired &&
                isTranscoding == cloud.isTranscoding &&
                isTransferLimitReached == cloud.isTransferLimitReached &&
                Objects.equals(cloudId, cloud.cloudId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cloudId, isActive, isExpired, isTranscoding, isTransferLimitReached);
    }

    @Override
    public String toString() {
        return "Cloud{" +
                "cloudId=" + cloudId +
                ", isActive=" + isActive +
                ", isExpired=" + isExpired +
                ", isTranscoding=" + isTranscoding +
                ", isTransferLimitReached=" + isTransferLimitReached +
                '}';
    }
}
