/*
 * Runs a nonblocking TCP server. run binds the listening socket, then loops on a selector,
 * accepting connections, reading bytes and flushing queued writes. No decoding happens here: each
 * read buffer goes into the connection's in-queue, and the connection is handed to the one
 * SocketReadTask it was given at accept, picked round-robin. Connections report back through the
 * SocketAdapter methods, which this class forwards to the abstract onOpen, onMessage, onClose and
 * onError. create must run before start, and setWebSocketFactory must be called before connections
 * arrive to apply to them.
 */
package com.nordara.sockets.server;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketServerFactory;
import com.nordara.sockets.IWrappedByteChannel;
import com.nordara.sockets.SocketAdapter;
import com.nordara.sockets.SocketConnectionImpl;
import com.nordara.sockets.drafts.Draft;
import com.nordara.sockets.framing.IFramedata;
import com.nordara.sockets.protocols.DataProtocol;
import com.nordara.sockets.protocols.websockets.framing.CloseFrame;
import com.nordara.sockets.protocols.websockets.handshake.IClientHandshake;
import com.nordara.sockets.protocols.websockets.handshake.IHandshakedata;
import com.nordara.sockets.threads.SocketReadTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A listening socket on its own selector thread. It accepts connections, reads their bytes and
 * hands them to the shared reader threads (each connection pinned to one), and writes what the
 * connections queue. Subclasses receive the connections' events.
 */
public abstract class WebSocketServer extends SocketAdapter implements Runnable {

    /**
     * Size of each read buffer. A fresh buffer is allocated per read because the queued one is
     * handed off to a reader thread.
     */
    private static final int BUFFER_SIZE = 16384;

    private InetSocketAddress address;
    private List<SocketReadTask> readers;
    private List<Draft> drafts;
    /**
     * Plain sockets unless setWebSocketFactory replaces it.
     */
    private ISocketServerFactory socketFactory = new DefaultWebSocketServerFactory();

    /**
     * A concurrent key set, whose iterators never throw ConcurrentModificationException, so run's
     * final close loop survives removals in onSocketClose.
     */
    private final Set<SocketConnectionImpl> connections = ConcurrentHashMap.newKeySet();
    private final AtomicInteger queueInvokes = new AtomicInteger();
    /**
     * Used only by accept on the selector thread, so it needs no synchronization.
     */
    private int nextReader = 0;
    /**
     * Volatile because other threads set these flags and the selector thread reads them.
     */
    private volatile boolean isAccessEnabled = true;
    private volatile boolean isStopped = false;
    private ServerSocketChannel server;
    private Selector selector;
    private Thread selectorThread;

    /**
     * Sets where to listen, the readers that decode the connections' bytes and the drafts of the
     * protocols spoken on this port.
     */
    public void create(InetSocketAddress address, List<SocketReadTask> readers, List<Draft> drafts) {
        this.address = address;
        this.readers = readers;
        this.drafts = drafts;
    }

    public void setWebSocketFactory(ISocketServerFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    public void start() {
        Thread thread = new Thread(this, "SocketUnit " + address);
        thread.start();
    }

    /**
     * Closes every connection and the listening socket. Called on another thread it waits for the
     * selector thread to end; on the selector thread itself it only asks it to.
     */
    public void stop() throws IOException, InterruptedException {
        // Set before the wakeup so the loop sees it when select returns. If run has not opened the
        // selector yet, it still binds, calls onStart, then leaves the loop at once.
        isStopped = true;
        if (selector != null) {
            selector.wakeup();
        }
        // Joining from the selector thread itself, e.g. inside onStart, would wait forever, so
        // only other threads join.
        if (selectorThread != null && selectorThread != Thread.currentThread()) {
            selectorThread.join();
        }
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    /**
     * While false, new connections are closed as soon as they are accepted.
     */
    public void setAccessForUpcomingConnections(boolean isAccessEnabled) {
        this.isAccessEnabled = isAccessEnabled;
    }

    /**
     * How many buffers have been handed to the readers.
     */
    public int getQueueInvokes() {
        return queueInvokes.get();
    }

    /**
     * Called on the selector thread when the port cannot be opened; the message names the cause.
     */
    public void handleBindError(Exception e) {
    }

    public abstract void onStart();

    public abstract void onOpen(ISocketConnection conn, IClientHandshake handshake);

    public abstract void onClose(ISocketConnection conn, int code, String reason, boolean remote);

    public abstract void onMessage(ISocketConnection conn, IFramedata frame, DataProtocol dataProtocol);

    public abstract void onError(ISocketConnection conn, Exception ex);

    @Override
    public void run() {
        // Recorded first so stop can tell whether it is running on this thread.
        selectorThread = Thread.currentThread();
        try {
            selector = Selector.open();
            server = ServerSocketChannel.open();
            server.configureBlocking(false);
            // the socket adaptor words its bind errors, e.g. "Address already in use"
            server.socket().bind(address);
            // Only the listening channel registers for accept; every connection registers for read
            // in accept.
            server.register(selector, SelectionKey.OP_ACCEPT);
        } catch (IOException | RuntimeException e) {
            // Releases whatever opened so far, including the factory, then reports the failure;
            // onStart is never called in that case.
            closeListener();
            handleBindError(e);
            return;
        }
        onStart();
        try {
            while (!isStopped) {
                // Blocks until a key is ready or stop or onWriteDemand calls wakeup.
                selector.select();
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    // The selector never clears its selected-key set itself, so a key left in it
                    // would be handled again on the next pass.
                    keys.remove();
                    handleKey(key);
                }
            }
        } catch (IOException e) {
            // A selector failure ends the loop the same way stop does; finally then closes every
            // connection.
            isStopped = true;
        } finally {
            for (SocketConnectionImpl connection : connections) {
                // GOING_AWAY with remote false, since the server is the side closing.
                connection.closeConnection(CloseFrame.GOING_AWAY, "Server stopped", false);
            }
            closeListener();
        }
    }

    private void handleKey(SelectionKey key) throws IOException {
        if (key.isValid() && key.isAcceptable()) {
            accept();
            return;
        }
        // Every non-accept key carries the SocketConnectionImpl attached to it in accept.
        SocketConnectionImpl connection = (SocketConnectionImpl) key.attachment();
        try {
            if (key.isValid() && key.isReadable()) {
                read(connection, key);
            }
            // Write interest is dropped when flush returns true and raised again if
            // hasBufferedData still reports data. Without the drop, an always-writable socket
            // would make select return at once on every pass.
            if (key.isValid() && key.isWritable() && connection.flush()) {
                key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
                if (connection.hasBufferedData()) {
                    key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
                }
            }
        } catch (IOException | CancelledKeyException e) {
            // A connection already closed is left alone, so a failure on a closing connection
            // raises no second onError.
            if (!connection.isClosed()) {
                onSocketError(connection, e);
                connection.closeConnection(CloseFrame.ABNORMAL_CLOSE, e.getMessage(), true);
            }
        }
    }

    private void accept() throws IOException {
        SocketChannel channel = server.accept();
        // A nonblocking accept returns null when no connection is pending, instead of waiting.
        if (channel == null) {
            return;
        }
        // Refused sockets are closed before any SocketConnectionImpl exists, so no callbacks fire
        // for them.
        if (!isAccessEnabled) {
            channel.close();
            return;
        }
        channel.configureBlocking(false);
        SocketConnectionImpl connection = socketFactory.createSocket(this, drafts);
        // The connection is attached to the key, which handleKey reads back on every event.
        SelectionKey key = channel.register(selector, SelectionKey.OP_READ, connection);
        connection.setSelectionKey(key);
        connection.setReadTask(readers.get(nextReader));
        // Round-robin: with three readers, connections get readers 0, 1, 2, 0, and so on. One
        // reader per connection keeps its buffers in order. readers must not be empty.
        nextReader = (nextReader + 1) % readers.size();
        try {
            // Wrapped after registering, so the factory receives the key. A failure cancels the
            // registration and closes the socket without ever adding the connection.
            connection.setChannel(socketFactory.wrapChannel(channel, key));
        } catch (IOException e) {
            key.cancel();
            channel.close();
            return;
        }
        // Added only once fully set up, so the final close loop and onSocketClose see only
        // complete connections.
        connections.add(connection);
    }

    /**
     * Queues what has arrived for the connection's reader. The end of the stream is queued as an
     * empty buffer, so the reader closes the connection after the bytes before it.
     */
    private void read(SocketConnectionImpl connection, SelectionKey key) throws IOException {
        ByteChannel channel = connection.getChannel();
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        int read = channel.read(buffer);
        // -1 means the peer ended the stream. Read interest is dropped so select stops reporting
        // the channel, and the empty buffer tells the reader to close after what came before.
        if (read < 0) {
            key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
            queue(connection, ByteBuffer.allocate(0));
            return;
        }
        // Zero bytes queue nothing, so the only empty buffer a reader ever sees marks the end of
        // the stream.
        if (read > 0) {
            queue(connection, buffer.flip());
        }
        // A wrapping channel may hold bytes beyond what one read returned. They sit in the
        // wrapper, not the socket, so select would not report them; they are drained here instead.
        if (channel instanceof IWrappedByteChannel) {
            IWrappedByteChannel wrapped = (IWrappedByteChannel) channel;
            while (wrapped.isNeedRead()) {
                buffer = ByteBuffer.allocate(BUFFER_SIZE);
                if (wrapped.readMore(buffer) <= 0) {
                    break;
                }
                queue(connection, buffer.flip());
            }
            if (wrapped.isNeedWrite()) {
                // Asks for a writable event so the wrapper gets to send its pending output.
                key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
            }
        }
    }

    private void queue(SocketConnectionImpl connection, ByteBuffer buffer) {
        // The buffer goes in before the connection is handed to the reader, so the reader finds
        // it. queueInvokes counts every buffer, including end-of-stream ones.
        connection.getInQueue().add(buffer);
        connection.getReadTask().put(connection);
        queueInvokes.incrementAndGet();
    }

    private void closeListener() {
        try {
            if (server != null) {
                server.close();
            }
            if (selector != null) {
                selector.close();
            }
        } catch (IOException e) {
            // nothing is left to release
        }
        // Reached even when closing the sockets fails, so the factory is always closed too.
        socketFactory.close();
    }

    @Override
    public void onWriteDemand(ISocketConnection conn) {
        try {
            SelectionKey key = ((SocketConnectionImpl) conn).getSelectionKey();
            // Called from whichever thread queued output. wakeup makes the blocked select return
            // and pick up the new interest set; a cancelled key means the connection is gone and
            // nothing is sent.
            key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
            selector.wakeup();
        } catch (CancelledKeyException e) {
            // the connection is closed; nothing more goes out
        }
    }

    @Override
    public void onSocketOpen(ISocketConnection connection, IHandshakedata handshakedata) {
        // On the server the handshake received is the client's request, hence the cast to
        // IClientHandshake.
        onOpen(connection, (IClientHandshake) handshakedata);
    }

    /**
     * Connections that closed before choosing a protocol are not reported.
     */
    @Override
    public void onSocketClose(ISocketConnection connection, int code, String reason, boolean remote) {
        // remove returns true only once per connection, so onClose fires at most once. A null
        // draft means no protocol was chosen, and such closes stay silent.
        if (connections.remove(connection) && connection.getDraft() != null) {
            onClose(connection, code, reason, remote);
        }
    }

    @Override
    public void onSocketClosing(ISocketConnection connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onSocketCloseInitiated(ISocketConnection connection, int code, String reason) {
    }

    @Override
    public void onSocketMessage(ISocketConnection connection, IFramedata frame, DataProtocol protocol) {
        onMessage(connection, frame, protocol);
    }

    @Override
    public void onSocketError(ISocketConnection connection, Exception exception) {
        onError(connection, exception);
    }

    /**
     * A decoding failure ends the connection.
     */
    @Override
    public void handleFatal(ISocketConnection connection, Exception ex) {
        onError(connection, ex);
        // Uses the two-argument closeConnection, unlike the selector-thread failure path in
        // handleKey, which passes remote as true.
        connection.closeConnection(CloseFrame.ABNORMAL_CLOSE, ex.getMessage());
    }

    @Override
    public InetSocketAddress getLocalSocketAddress(ISocketConnection connection) {
        return (InetSocketAddress) getSocket(connection).getLocalSocketAddress();
    }

    @Override
    public InetSocketAddress getRemoteSocketAddress(ISocketConnection connection) {
        return (InetSocketAddress) getSocket(connection).getRemoteSocketAddress();
    }

    private Socket getSocket(ISocketConnection connection) {
        // Goes through the key's raw SocketChannel rather than the wrapped channel, so TLS
        // connections report the socket's addresses as well.
        return ((SocketChannel) ((SocketConnectionImpl) connection).getSelectionKey().channel()).socket();
    }
}
