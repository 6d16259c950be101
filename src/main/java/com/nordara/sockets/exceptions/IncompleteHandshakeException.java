package com.nordara.sockets.exceptions;

/**
 * The handshake bytes so far are not enough; the caller waits for more.
 */
public class IncompleteHandshakeException extends RuntimeException {
}
