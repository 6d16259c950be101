/*
 * Delivers one received WebSocket frame to the handler of its connection, on a worker thread.
 * run() raises the worker pool's counter, passes the frame on, and logs any exception instead of
 * letting it escape. A null frame is skipped. The finally block always drops both references and
 * lowers the counter, so each increment is paired with a decrement even when the handler throws.
 */
package com.nordara.storm.server.threads.executors;

import com.nordara.sockets.ISocketApplication;
import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.ISocketWrapper;
import com.nordara.sockets.protocols.websockets.framing.IWebSocketFrame;
import com.nordara.storm.server.ThreadPoolManager;

public class WSPacketExecutor implements Runnable {

    private ISocketConnection socketConnection;
    private IWebSocketFrame frame;

    public WSPacketExecutor(ISocketConnection socketConnection, IWebSocketFrame frame) {
        this.socketConnection = socketConnection;
        this.frame = frame;
    }

    @Override
    public void run() {

        ThreadPoolManager.getWorkerThreads().increment();

        try {
            if (frame != null) {

                // The socket application takes precedence. The wrapper is used only when no
                // application is attached, so a frame never reaches both.
                if (socketConnection.hasSocketApplication()) {

                    ISocketApplication socketApplication = socketConnection.getSocketApplication();
                    socketApplication.onSocketMessage(socketConnection, frame);

                } else if (socketConnection.hasSocketWrapper()) {

                    ISocketWrapper socketWrapper = socketConnection.getSocketWrapper();
                    socketWrapper.onSocketMessage(frame);
                }
            }

        } catch (Exception e) {
            ThreadPoolManager.getLogger().error("WSPacketExecutor Exception: ", e);
        } finally {
            delete();
            ThreadPoolManager.getWorkerThreads().decrement();
        }
    }

    private void delete() {
        socketConnection = null;
        frame = null;
    }

}
