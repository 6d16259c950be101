/*
 * Picks a draft's side, e.g. whether Draft_6455 masks outgoing frames.
 */
package com.nordara.sockets.enums;

/**
 * The side of a connection a draft works for: the client masks WebSocket frames and sends C0/C1,
 * the server answers.
 */
public enum Role {
    CLIENT, SERVER
}
