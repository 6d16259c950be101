package com.nordara.storm.server.threads.executors;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.server.ThreadPoolManager;

/**
 * Processes close events from socket connections on independent threads, so throughput can be maximized while maintaining a controlled thread operations total
 * with low risk of them getting excessive.
 */
public class CloseEventExecutor implements Runnable {
    /**
     * Target client connection
     */
    private ISocketConnection socketConnection;

    /**
     * The closure code
     */
    private int code;

    /**
     * The closure reason
     */
    private String reason;

    /**
     * If true the closure was caused by the connected client.
     */
    private boolean remote;

    /**
     * Handles an onclose event on a specific thread and clears all references from it after it is complete.
     *
     * @param connection client
     * @param code       closure code
     * @param reason     closure reason
     * @param remote     whether the client caused the closure
     */
    public CloseEventExecutor(ISocketConnection connection, int code, String reason, boolean remote) {
        socketConnection = connection;
        this.code = code;
        this.reason = reason;
        this.remote = remote;
    }

    @Override
    public void run() {
        // Balanced by the decrement in finally.
        ThreadPoolManager.getWorkerThreads().increment();
        try {
            // The application takes precedence over the wrapper. With neither attached, the close
            // event is dropped silently.
            if (socketConnection.hasSocketApplication()) {
                socketConnection.getSocketApplication().onSocketClose(socketConnection, code, reason, remote);
            } else if (socketConnection.hasSocketWrapper()) {
                socketConnection.getSocketWrapper().onSocketClose(code, reason, remote);
            }
        } catch (Exception e) {
            ThreadPoolManager.getLogger().error("CloseEventExecutor Exception: ", e);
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
        // Called from finally, so the connection and reason are released even if the handler
        // threw. code and remote are primitives and remain.
        socketConnection = null;
        reason = null;
    }
}
