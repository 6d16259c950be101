package com.nordara.storm.server.threads;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.storm.server.ThreadPoolManager;

import java.nio.ByteBuffer;

/**
 * When sending messages to multiple recipients at once, it gets slow to loop over those clients synchronously and the delays may be noticeable. This class
 * runs as a lightweight task on the sender thread pool and sends its messages to the client with the shared socket.
 */
public class MultiPacketSender implements Runnable {
    /**
     * Destination host for write operation.
     */
    private ISocketConnection socketConnection;

    /**
     * Message to write to the host.
     */
    private ByteBuffer[] byteMessages;

    /**
     * Message to write to the host.
     */
    private String[] stringMessages;

    /**
     * Message to write to the host.
     */
    private IRTMPFrame[] rtmpFrames;

    /**
     * Schedules the messages to be sent to the target on the sender thread pool.
     *
     * @param socketConnection destination
     * @param message          messages
     */
    public static void sendMessage(ISocketConnection socketConnection, ByteBuffer[] message) {
        // The array is stored by reference and read only when the task runs, so element changes
        // made before then change what is sent.
        ThreadPoolManager.getSenderThreads().execute(new MultiPacketSender(socketConnection, message));
    }

    /**
     * Schedules the messages to be sent to the target on the sender thread pool.
     *
     * @param socketConnection destination
     * @param message          messages
     */
    public static void sendMessage(ISocketConnection socketConnection, String[] message) {
        ThreadPoolManager.getSenderThreads().execute(new MultiPacketSender(socketConnection, message));
    }

    /**
     * Schedules the frames to be sent to the target on the sender thread pool.
     *
     * @param socketConnection destination
     * @param frame            frames
     */
    public static void sendMessage(ISocketConnection socketConnection, IRTMPFrame[] frame) {
        ThreadPoolManager.getSenderThreads().execute(new MultiPacketSender(socketConnection, frame));
    }

    /**
     * Manages an asynchronous multi-packet send method to a minimal thread cost. This constructor handles ByteBuffer payloads.
     *
     * @param socketConnection destination
     * @param messages         messages to write to the host.
     */
    public MultiPacketSender(ISocketConnection socketConnection, ByteBuffer[] messages) {
        // Each constructor sets exactly one payload array. run() checks them in byte, string,
        // frame order.
        this.socketConnection = socketConnection;
        byteMessages = messages;
    }

    /**
     * Manages an asynchronous multi-packet send method to a minimal thread cost. This constructor handles string payloads.
     *
     * @param socketConnection destination
     * @param messages         messages to write to the host.
     */
    public MultiPacketSender(ISocketConnection socketConnection, String[] messages) {
        this.socketConnection = socketConnection;
        stringMessages = messages;
    }

    /**
     * Manages an asynchronous multi-packet send method to a minimal thread cost. This constructor handles IRTMPFrame payloads.
     *
     * @param socketConnection destination
     * @param frames           frames to write to the host.
     */
    public MultiPacketSender(ISocketConnection socketConnection, IRTMPFrame[] frames) {
        this.socketConnection = socketConnection;
        rtmpFrames = frames;
    }

    @Override
    public void run() {
        // Balanced by the decrement in finally.
        ThreadPoolManager.getSenderThreads().increment();
        try {
            // Connection state is checked once per batch. If it closes midway, the next send that
            // throws ends the batch and the remaining messages are dropped.
            if (!socketConnection.isClosed() && !socketConnection.isClosing()) {
                int i = 0;
                // Only the first non-null array is sent. An empty array sends nothing.
                if (byteMessages != null) {
                    for (i = 0; i < byteMessages.length; i++)
                        socketConnection.send(byteMessages[i]);
                } else if (stringMessages != null) {
                    for (i = 0; i < stringMessages.length; i++)
                        socketConnection.send(stringMessages[i]);
                } else if (rtmpFrames != null) {
                    for (i = 0; i < rtmpFrames.length; i++)
                        socketConnection.sendFrame(rtmpFrames[i]);
                }
            }
        } catch (Exception e) {
            // Logged, not rethrown, so the sender thread survives and the scheduling caller is
            // never told.
            ThreadPoolManager.getLogger().error("MultiPacketSender Error: " + e.getMessage(), e);
        } finally {
            ThreadPoolManager.getSenderThreads().decrement();
        }
    }
}
