/*
 * Adds the status-line parts of an HTTP response to the shared header fields and content.
 */
package com.nordara.sockets.protocols.websockets.handshake;

/**
 * An HTTP response to a handshake: status and header fields.
 */
public class HandshakeImpl1Server extends HandshakedataImpl1 implements IServerHandshakeBuilder {

    /**
     * Zero until set; a short holds every three-digit HTTP status.
     */
    private short httpStatus;
    /**
     * Null until setHttpStatusMessage is called.
     */
    private String httpStatusMessage;

    @Override
    public short getHttpStatus() {
        return httpStatus;
    }

    @Override
    public void setHttpStatus(short status) {
        this.httpStatus = status;
    }

    @Override
    public String getHttpStatusMessage() {
        return httpStatusMessage;
    }

    @Override
    public void setHttpStatusMessage(String message) {
        this.httpStatusMessage = message;
    }
}
