package com.nordara.storm.server.threads;

import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.storm.server.ThreadPoolManager;

import java.nio.ByteBuffer;

/**
 * When sending messages to multiple recipients at once, it gets slow to loop over those clients synchronously and the delays may be noticeable. This class
 * runs as a lightweight task on the sender thread pool and sends the message to the client with the shared socket.
 */
public class SinglePacketSender implements Runnable {
    /**
     * Destination host for write operation.
     */
    private ISocketConnection socketConnection;

    /**
     * Message to write to the host.
     */
    private ByteBuffer byteMessage;

    /**
     * Message to write to the host.
     */
    private String stringMessage;

    /**
     * Message to write to the host.
     */
    private IRTMPFrame rtmpFrame;

    /**
     * Should close the target after the message is sent?
     */
    private boolean closeOnEnd = false;

    /**
     * Schedules a message to be sent to the target on the sender thread pool.
     *
     * @param socketConnection destination
     * @param message          message
     */
    public static void sendMessage(ISocketConnection socketConnection, ByteBuffer message) {
        // Returns before the send happens. The message goes out later on a sender thread.
        ThreadPoolManager.getSenderThreads().execute(new SinglePacketSender(socketConnection, message));
    }

    /**
     * Schedules a message to be sent to the target on the sender thread pool.
     *
     * @param socketConnection destination
     * @param message          message
     */
    public static void sendMessage(ISocketConnection socketConnection, String message) {
        ThreadPoolManager.getSenderThreads().execute(new SinglePacketSender(socketConnection, message));
    }

    /**
     * Schedules a frame to be sent to the target on the sender thread pool.
     *
     * @param socketConnection destination
     * @param frame            frame
     */
    public static void sendMessage(ISocketConnection socketConnection, IRTMPFrame frame) {
        ThreadPoolManager.getSenderThreads().execute(new SinglePacketSender(socketConnection, frame));
    }

    /**
     * Manages a single asynchronous packet send method to a minimal thread cost. This constructor handles ByteBuffer payloads.
     *
     * @param socketConnection destination
     * @param message          message to write to the host.
     */
    public SinglePacketSender(ISocketConnection socketConnection, ByteBuffer message) {
        this.socketConnection = socketConnection;
        byteMessage = message;
    }

    /**
     * Manages a single asynchronous packet send method to a minimal thread cost. This constructor handles string payloads.
     *
     * @param socketConnection destination
     * @param message          message to write to the host.
     */
    public SinglePacketSender(ISocketConnection socketConnection, String message) {
        this.socketConnection = socketConnection;
        stringMessage = message;
    }

    /**
     * Manages a single asynchronous packet send method to a minimal thread cost. This constructor handles IRTMPFrame payloads.
     *
     * @param socketConnection destination
     * @param frame            frame to write to the host.
     */
    public SinglePacketSender(ISocketConnection socketConnection, IRTMPFrame frame) {
        this.socketConnection = socketConnection;
        rtmpFrame = frame;
    }

    /**
     * Only takes effect if set before the task is submitted. The static sendMessage helpers never
     * set it.
     */
    public void setCloseOnEnd(boolean value) {
        closeOnEnd = value;
    }

    @Override
    public void run() {
        // Balanced by the decrement in finally.
        ThreadPoolManager.getSenderThreads().increment();
        try {
            // Checked once. Nothing is sent or closed if the connection is already closed or
            // closing.
            if (!socketConnection.isClosed() && !socketConnection.isClosing()) {
                // These are separate ifs, so every non-null payload is sent in byte, string, frame
                // order. Each constructor sets only one.
                if (byteMessage != null) {
                    socketConnection.send(byteMessage);
                }
                if (stringMessage != null) {
                    socketConnection.send(stringMessage);
                }
                if (rtmpFrame != null) {
                    socketConnection.sendFrame(rtmpFrame);
                }
                // Closes only after all sends. If a send throws, the catch skips the close.
                if (closeOnEnd) {
                    socketConnection.close();
                }
            }
        } catch (Exception e) {
            // Logged, not rethrown, so the sender thread survives and the caller is never told.
            ThreadPoolManager.getLogger().error("SinglePacketSender Error: " + e.getMessage(), e);
        } finally {
            ThreadPoolManager.getSenderThreads().decrement();
        }
    }
}
