/*
 * Holds one stream's label, key, bitrate and video size, set once through the constructor and read
 * back through getters that never change them.
 */
package com.nordara.storm.streaming.pipeline.stream;

public class StreamInfoItem {
    private String label;
    private String streamKey;
    private int bitrate;
    private int videoWidth;
    private int videoHeight;

    public StreamInfoItem(String label, String streamKey, int bitrate, int videoWidth, int videoHeight) {
        this.label = label;
        this.streamKey = streamKey;
        this.bitrate = bitrate;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    /**
     * The no-argument form leaves the strings null and the numbers at zero.
     */
    public StreamInfoItem() {

    }

    public String getLabel() {
        return label;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
}
