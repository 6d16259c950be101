package com.nordara.sockets.protocols.websockets.enums;

/**
 * Enum which represents the different close handshake types
 */
public enum CloseHandshakeType {
    /**
     * To signalise that there won't be an close frame.
     */
    NONE,
    /**
     * A close frame is sent but no reply is awaited.
     */
    ONEWAY,
    /**
     * Both sides send a close frame.
     */
    TWOWAY
}
