/*
 * Names the video codecs a packet can declare, from JPEG through AV1 and VP9, with UNKNOWN as
 * fallback.
 */
package com.nordara.storm.streaming.containers.types;

public enum VideoCodecType {
    JPEG,
    SORENSON_H263,
    AVC_H264,
    HEVC_H265,
    SCREEN_VIDEO,
    ON2P6,
    ON2VP6A,
    SCREEN_VIDEO2,
    AV1,
    VP9,
    UNKNOWN
}
