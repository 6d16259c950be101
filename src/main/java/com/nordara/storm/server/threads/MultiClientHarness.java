package com.nordara.storm.server.threads;

import com.nordara.sockets.ISocketConnection;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Pipes packets from a single stream output to multiple clients while allowing for time sync as well as buffers so the
 * client does not receive unnecessary volume. Does not perform any time sync operations itself, but the buffering
 * system is immensely important as it prevents blocking by external means.
 */
public class MultiClientHarness implements Runnable {
    /**
     * If true, this object should be queued for destruction.
     */
    private volatile boolean isDeleted = false;

    /**
     * If true, this harness is currently recreating and sending media packets to the client.
     */
    private volatile boolean isRunning = false;

    /**
     * List of all clients that are to receives packets synced and cached by this class. These clients will have their
     * own threads for time sync and sending packets, but they are not concerned with desync and or persistence due to
     * the harnesses abstraction impleemnted by this class.
     */
    LinkedBlockingQueue<ISocketConnection> clientList = new LinkedBlockingQueue<>();

    /**
     * Returns immediately without touching clientList. A pool thread given this task is released
     * at once. The client queue can be changed from other threads without extra locking.
     */
    @Override
    public void run() {

    }
}
