package com.nordara.sockets.protocols.websockets.enums;

/**
 * Opcodes specify how to interpret the payload of a frame.
 */
public enum Opcode {
    CONTINUOUS,
    TEXT,
    BINARY,
    PING,
    PONG,
    CLOSING,
    /**
     * WebSocket defines no such opcode; this constant is local to this code.
     */
    RTMP
}
