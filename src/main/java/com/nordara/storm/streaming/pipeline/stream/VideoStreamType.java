/*
 * Kinds of stream returned by getVideoStreamType in the stream classes.
 */
package com.nordara.storm.streaming.pipeline.stream;

public enum VideoStreamType {
    VIDEO_STREAM,
    CLOUD_VIDEO_STREAM,
    SUB_STREAM
}
