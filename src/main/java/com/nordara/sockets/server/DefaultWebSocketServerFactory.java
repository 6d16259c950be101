/*
 * The default ISocketServerFactory of WebSocketServer. It creates a SocketConnectionImpl for each
 * accepted socket, given one draft or a list of drafts to choose from. It hands the accepted
 * channel back unchanged.
 */
package com.nordara.sockets.server;

import com.nordara.sockets.ISocketServerFactory;
import com.nordara.sockets.SocketAdapter;
import com.nordara.sockets.SocketConnectionImpl;
import com.nordara.sockets.drafts.Draft;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;

/**
 * Plain connections: the accepted socket channel is used as it is.
 */
public class DefaultWebSocketServerFactory implements ISocketServerFactory {

    @Override
    public SocketConnectionImpl createSocket(SocketAdapter listener, Draft draft) {
        return new SocketConnectionImpl(listener, draft);
    }

    @Override
    public SocketConnectionImpl createSocket(SocketAdapter listener, List<Draft> drafts) {
        return new SocketConnectionImpl(listener, drafts);
    }

    @Override
    public ByteChannel wrapChannel(SocketChannel channel, SelectionKey key) throws IOException {
        // Returned as is, so reads and writes go straight to the socket; the TLS subclass wraps it
        // instead.
        return channel;
    }

    @Override
    public void close() {
    }
}
