/*
 * Answer of a draft's acceptHandshake methods, from whether required fields check out.
 */
package com.nordara.sockets.enums;

/**
 * Whether a draft accepts a handshake.
 */
public enum HandshakeState {
    MATCHED, NOT_MATCHED
}
