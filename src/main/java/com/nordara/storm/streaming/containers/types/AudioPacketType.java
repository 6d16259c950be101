/*
 * Separates audio sequence headers from raw audio data and special packets, with UNKNOWN as
 * fallback.
 */
package com.nordara.storm.streaming.containers.types;

public enum AudioPacketType {
    SEQUENCE_HEADER,
    RAW,
    SPECIAL,
    UNKNOWN
}
