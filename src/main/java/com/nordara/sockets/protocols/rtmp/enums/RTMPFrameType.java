/*
 * Maps each RTMP message type to its one-byte header id in both directions: getValue for writing,
 * valueOf(byte) for reading.
 */
package com.nordara.sockets.protocols.rtmp.enums;

/**
 * RTMP message type ids, as written in the message header.
 */
public enum RTMPFrameType {
    SET_CHUNK_SIZE(1),
    ABORT(2),
    ACKNOWLEDGEMENT(3),
    USER_CONTROL_MESSAGE(4),
    WINDOW_ACKNOWLEDGEMENT_SIZE(5),
    SET_PEER_BANDWIDTH(6),
    AUDIO(8),
    VIDEO(9),
    DATA_AMF3(15),
    SHARED_OBJECT_AMF3(16),
    COMMAND_AMF3(17),
    DATA_AMF0(18),
    SHARED_OBJECT_AMF0(19),
    COMMAND_AMF0(20),
    AGGREGATE(22),
    UNKNOWN(-1);

    private final byte value;

    RTMPFrameType(int value) {
        // The int is narrowed to a byte, so UNKNOWN's -1 is stored as 0xFF, and valueOf((byte)
        // 0xFF) also returns UNKNOWN.
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Unknown ids give UNKNOWN rather than an exception.
     */
    public static RTMPFrameType valueOf(byte value) {
        // A linear search over all constants; an id with no entry, such as 7, falls through to
        // UNKNOWN.
        for (RTMPFrameType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
