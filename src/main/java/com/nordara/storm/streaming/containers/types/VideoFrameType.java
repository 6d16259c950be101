/*
 * Lists video frame kinds: key, inter, disposable inter, generated key, video info, or UNKNOWN.
 */
package com.nordara.storm.streaming.containers.types;

public enum VideoFrameType {
    KEYFRAME,
    INTERFRAME,
    DISPOSABLE_INTERFRAME,
    GENERATED_KEYFRAME,
    VIDEO_INFO,
    UNKNOWN
}
