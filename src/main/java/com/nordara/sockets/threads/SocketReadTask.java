/*
 * Runs as one long-lived thread that decodes incoming buffers. put queues a connection that has
 * data waiting. run takes connections one at a time and drains each connection's in-queue through
 * decode. It reports any RuntimeException to the connection's listener and hands every buffer back
 * through pushBuffer.
 */
package com.nordara.sockets.threads;

import com.nordara.sockets.SocketConnectionImpl;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A reader thread shared by all socket units. Each connection is pinned to one reader, which
 * decodes its buffers in the order they were read; the listener hears of a decoding failure
 * through handleFatal. Interrupting the thread ends it.
 */
public class SocketReadTask extends Thread {

    private final BlockingQueue<SocketConnectionImpl> connections = new LinkedBlockingQueue<>();

    public SocketReadTask() {
        // getId is already set when this body runs, so each reader gets a name that is distinct
        // among live threads.
        setName("SocketReadTask-" + getId());
    }

    /**
     * Asks for the connection's queued buffers to be decoded.
     */
    public void put(SocketConnectionImpl connection) {
        connections.add(connection);
    }

    @Override
    public void run() {
        try {
            while (true) {
                SocketConnectionImpl connection = connections.take();
                ByteBuffer buffer;
                // Polls until the queue is empty, so buffers added while draining are decoded in
                // the same pass; a connection queued twice finds nothing on the second take.
                while ((buffer = connection.getInQueue().poll()) != null) {
                    try {
                        connection.decode(buffer);
                    } catch (RuntimeException e) {
                        connection.getSocketListener().handleFatal(connection, e);
                    } finally {
                        connection.getSocketListener().pushBuffer(buffer);
                    }
                }
            }
        } catch (InterruptedException e) {
            // the reader is being stopped
        }
    }
}
