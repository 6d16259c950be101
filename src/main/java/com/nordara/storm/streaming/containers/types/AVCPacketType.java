/*
 * Lists the kinds of AVC video packet, plus UNKNOWN for values that match none.
 */
package com.nordara.storm.streaming.containers.types;

public enum AVCPacketType {
    SEQUENCE_HEADER,
    NALU,
    END_OF_SEQUENCE,
    UNKNOWN,
    CODED_FRAMES_X,
    METADATA,
    MPEG2_TS_SEQUENCE_START
}
