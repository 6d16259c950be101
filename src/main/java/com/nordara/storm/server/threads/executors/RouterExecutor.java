package com.nordara.storm.server.threads.executors;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.urlrouter.URLAddress;
import com.nordara.urlrouter.element.RouteCallback;

import java.util.HashMap;

/**
 * Handles user-defined callback routes on a specific thread to prevent blocking operations. The threads target is to
 * remove accidental blocks from normal HTTP data packets from mundane operations such as user input processors and
 * intended hooks. This thread is guaranteed to return itself to the thread pool after it is complete, so any
 * development of user-defined code should keep these requests light.
 */
public class RouterExecutor implements Runnable {
    /**
     * User-defined callbback for path resolution
     */
    RouteCallback routeCallback;

    /**
     * Controller for current client
     */
    ISocketConnection socketConnection;

    /**
     * Map of the request parameters passed to the callback
     */
    HashMap<String, String> parameterMap;

    /**
     * Final URL reference after pathfinding has traced the route
     */
    URLAddress address;

    /**
     * Every argument, including parameterMap, is stored by reference and used only when run()
     * executes.
     */
    public RouterExecutor(RouteCallback routeCallback, ISocketConnection socketConnection,
            HashMap<String, String> parameterMap, URLAddress address) {
        this.routeCallback = routeCallback;
        this.socketConnection = socketConnection;
        this.parameterMap = parameterMap;
        this.address = address;
    }

    @Override
    public void run() {
        // Balanced by the decrement in finally.
        ThreadPoolManager.getWorkerThreads().increment();
        try {
            // Runs user code. Any exception is logged and swallowed so the worker thread always
            // returns to the pool.
            routeCallback.invoke(socketConnection, parameterMap, address);
        } catch (Exception e) {
            ThreadPoolManager.getLogger().error("RouterExecutor Exception: ", e);
        } finally {
            delete();
            // return the thread to the thread pool
            ThreadPoolManager.getWorkerThreads().decrement();
        }
    }

    /**
     * Handles dereferencing before returning to the worker pool.
     */
    private void delete() {
        // Called from finally, so the task holds no references once the callback ends, whether it
        // succeeded or threw.
        routeCallback = null;
        socketConnection = null;
        parameterMap = null;
        address = null;
    }
}
