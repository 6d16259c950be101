package com.nordara.storm.server.threads.executors;

import com.nordara.sockets.ISocketApplication;
import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.protocols.rtmp.framing.IRTMPFrame;
import com.nordara.storm.controller.RTMPController;
import com.nordara.storm.server.ThreadPoolManager;

/**
 * Processes any packets from socket connections on independent threads, so throughput can be maximized while
 * maintaining a controlled thread operations total with low risk of them getting excessive.
 */
public class RTMPPacketExecutor implements Runnable {
    /**
     * Target client connection
     */
    private ISocketConnection socketConnection;

    /**
     * Data frame from client
     */
    private IRTMPFrame frame;

    /**
     * Handles a frame with a connected client on a specific thread and clears all references from it after it is
     * complete.
     * 
     * @param connection
     *            client
     * @param frame
     *            container frame
     */
    public RTMPPacketExecutor(ISocketConnection connection, IRTMPFrame frame) {
        socketConnection = connection;
        this.frame = frame;
    }

    @Override
    public void run() {
        // Balanced by the decrement in finally.
        ThreadPoolManager.getWorkerThreads().increment();
        try {
            // A null frame is ignored, but the thread count and cleanup still run.
            if (frame != null) {
                // The application comes first, then the wrapper. A connection with neither gets
                // its frame handled by the connect handshake.
                if (socketConnection.hasSocketApplication()) {
                    ISocketApplication socketApplication = socketConnection.getSocketApplication();
                    socketApplication.onSocketMessage(socketConnection, frame);
                } else if (socketConnection.hasSocketWrapper()) {
                    ISocketWrapper socketWrapper = socketConnection.getSocketWrapper();
                    socketWrapper.onSocketMessage(frame);
                } else {
                    // Run connect handshake
                    RTMPController.onConnectPackage(socketConnection, frame);
                }
            }
        } catch (Exception e) {
            ThreadPoolManager.getLogger().error("RTMPPacketExecutor Exception: ", e);
        } finally {
            // Destroy any referneces
            delete();
            // return the thread to the thread pool
            ThreadPoolManager.getWorkerThreads().decrement();
        }
    }

    /**
     * Destroys all memory references from the current class. This should be called after resolution.
     */
    private void delete() {
        // Called from finally, so the connection and frame are released whether or not handling
        // threw.
        socketConnection = null;

        frame = null;
    }
}
