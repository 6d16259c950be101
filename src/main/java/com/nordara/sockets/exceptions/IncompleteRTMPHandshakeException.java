/*
 * Unchecked signal, as an IncompleteHandshakeException, that an RTMP handshake needs more bytes
 * before it can go on.
 */
package com.nordara.sockets.exceptions;

import com.nordara.sockets.drafts.Draft_RTMP;

/**
 * C0/S0 arrived without the whole C1/S1; the given draft has kept the bytes and completes them on
 * its next call.
 */
public class IncompleteRTMPHandshakeException extends IncompleteHandshakeException {

    public IncompleteRTMPHandshakeException(Draft_RTMP draft) {
    }
}
