/*
 * Makes the server's connections run over TLS. wrapChannel, called by WebSocketServer once per
 * accepted channel, gives each connection its own engine from the shared context. Connection
 * creation and close are inherited.
 */
package com.nordara.sockets.server;

import com.nordara.sockets.SSLSocketChannel;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * TLS connections: each accepted channel is wrapped in a server-side SSL engine of the context.
 */
public class DefaultSSLWebSocketServerFactory extends DefaultWebSocketServerFactory {

    private final SSLContext sslContext;

    public DefaultSSLWebSocketServerFactory(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    public ByteChannel wrapChannel(SocketChannel channel, SelectionKey key) throws IOException {
        SSLEngine engine = sslContext.createSSLEngine();
        // Server mode, so the engine answers the client's TLS handshake instead of starting one.
        engine.setUseClientMode(false);
        return new SSLSocketChannel(channel, engine);
    }
}
