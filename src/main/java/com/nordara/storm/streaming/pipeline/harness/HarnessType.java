/*
 * Kinds of output harness a pipeline reports through getHarnessType.
 */
package com.nordara.storm.streaming.pipeline.harness;

public enum HarnessType {
    H5LIVE_WEBSOCKET,
    RTMP_VIEWER,
    RTMP_PUSH,
    FILE_WRITER,
    WEB_SOCKET,
    MSE_WEBSOCKET,
    WEBSOCKET,
    STORM_HLS;
}
