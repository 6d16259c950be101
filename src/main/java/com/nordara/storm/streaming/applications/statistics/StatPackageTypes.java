/*
 * Tags for statistics packages: viewer and stream update or end, plus transfer usage.
 */
package com.nordara.storm.streaming.applications.statistics;

public enum StatPackageTypes {
    VIEWER_UPDATE,
    VIEWER_END,
    STREAM_UPDATE,
    STREAM_END,
    TRANSFER_USAGE
}
