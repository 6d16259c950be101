/*
 * Adds the request-line parts, method and resource path, plus the raw request text to the header
 * fields and content of HandshakedataImpl1. The defaults GET and "/" mean a request built without
 * them still names a method and a path.
 */
package com.nordara.sockets.protocols.websockets.handshake;

/**
 * An HTTP request: a client's WebSocket upgrade, or a plain HTTP request on the server side.
 */
public class HandshakeImpl1Client extends HandshakedataImpl1 implements IClientHandshakeBuilder {

    private String resourceDescriptor = "/";
    private String method = "GET";
    /**
     * Null until setRAWHandshake is called.
     */
    private String rawHandshake;

    @Override
    public String getResourceDescriptor() {
        return resourceDescriptor;
    }

    @Override
    public void setResourceDescriptor(String resourceDescriptor) {
        this.resourceDescriptor = resourceDescriptor;
    }

    public String getMethod() {
        return method;
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public void setRAWHandshake(String handshake) {
        this.rawHandshake = handshake;
    }

    @Override
    public String getRAWHandshake() {
        return rawHandshake;
    }
}
