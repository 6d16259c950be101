/*
 * Handshake failure as an InvalidDataException, so callers catching that type also catch this one.
 */
package com.nordara.sockets.exceptions;

/**
 * A handshake that breaks its protocol; closes with 1002 (protocol error).
 */
public class InvalidHandshakeException extends InvalidDataException {

    public InvalidHandshakeException() {
        super(1002);
    }

    public InvalidHandshakeException(String message) {
        super(1002, message);
    }
}
