package com.nordara.storm.server.threads.executors;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.server.ThreadPoolManager;

/**
 * Processes error events from socket connections on independent threads, so throughput can be maximized while maintaining a controlled thread operations total
 * with low risk of them getting excessive.
 */
public class ErrorEventExecutor implements Runnable {
    /**
     * Target client connection
     */
    private ISocketConnection socketConnection;

    /**
     * The exception error
     */
    private Exception exception;

    /**
     * Handles an onError event on a specific thread and clears all references from it after it is complete.
     *
     * @param connection client
     * @param exception  error that occurred
     */
    public ErrorEventExecutor(ISocketConnection connection, Exception exception) {
        socketConnection = connection;
        this.exception = exception;
    }

    @Override
    public void run() {
        // Balanced by the decrement in finally.
        ThreadPoolManager.getWorkerThreads().increment();
        try {
            // The application takes precedence over the wrapper. With neither attached, the error
            // is dropped silently.
            if (socketConnection.hasSocketApplication()) {
                socketConnection.getSocketApplication().onSocketError(socketConnection, exception);
            } else if (socketConnection.hasSocketWrapper()) {
                socketConnection.getSocketWrapper().onSocketError(exception);
            }
        } catch (Exception e) {
            ThreadPoolManager.getLogger().error("ErrorEventExecutor Exception: ", e);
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
        // Called from finally, so both references are released whether or not the handler threw.
        socketConnection = null;
        exception = null;
    }
}
