/*
 * Holds one media packet queued for MP4 output together with its timestamp, its track ID and a
 * time multiplier that starts at 1.
 */
package com.nordara.media.muxer;

import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.flv.AbstractFLVPacket;

public class MP4CachedPacket {

    private IMediaPacket packet;
    private final int timeStamp;
    private final int trackID;
    private double timeMultiplier = 1;

    public MP4CachedPacket(IMediaPacket packet, int timeStamp, int trackID) {
        this.packet = packet;
        this.timeStamp = timeStamp;
        this.trackID = trackID;
    }

    public IMediaPacket getPacket() {
        return packet;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public int getTrackID() {
        return trackID;
    }

    public double getMultiplier() {
        return timeMultiplier;
    }

    /**
     * Returns this so the multiplier can be set in the same expression that creates or copies the
     * packet.
     */
    public MP4CachedPacket setMultiplier(double multiplier) {
        this.timeMultiplier = multiplier;
        return this;
    }

    public MP4CachedPacket copy() {
        // The copy shares the same packet object and starts again with multiplier 1, whatever this
        // instance holds.
        return new MP4CachedPacket(packet, timeStamp, trackID);
    }

    public void setPacket(AbstractFLVPacket packet) {
        this.packet = packet;
    }
}
