/*
 * Lists the EX packet kinds, from sequence start to sequence end, plus UNKNOWN for values matching
 * none.
 */
package com.nordara.storm.streaming.containers.types;

public enum EXPacketType {
    SEQUENCE_START,
    CODEC_FRAMES,
    SEQUENCE_END,
    CODED_FRAMES_X,
    METADATA,
    MPEG2_TS_SEQUENCE_START,
    UNKNOWN
}
