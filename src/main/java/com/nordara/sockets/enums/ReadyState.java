/*
 * Lifecycle state of a connection, from before connect to after close.
 */
package com.nordara.sockets.enums;

public enum ReadyState {
    NOT_YET_CONNECTED, OPEN, CLOSING, CLOSED
}
