/*
 * Kinds of stream source; RTMPPullSource reports RTMP_CLIENT.
 */
package com.nordara.storm.streaming.pipeline.source;

public enum SourceType
{
    RTMP_SERVER,
    RTMP_CLIENT,
    UNKNOWN
}
