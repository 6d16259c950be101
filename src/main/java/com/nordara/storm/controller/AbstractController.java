/*
 * Base for the request controllers, holding a logger they share and send helpers. Byte or string
 * messages are either queued as a SinglePacketSender task on the sender thread pool or written at
 * once on the calling thread.
 */
package com.nordara.storm.controller;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.server.threads.SinglePacketSender;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Logger;

public class AbstractController implements ITrafficController {
    /**
     * Static and shared by every subclass, so each controller's initialize overwrites it and the
     * last call decides which logger all of them use.
     */
    protected static Logger logger;

    protected static void send(ISocketConnection socketConnection, ByteBuffer message){
        ThreadPoolManager.getSenderThreads().execute(new SinglePacketSender(socketConnection, message));
    }

    protected static void sendOnThread(ISocketConnection socketConnection, ByteBuffer message){
        socketConnection.send(message);
    }

    /**
     * The text is UTF-8 encoded before it is queued like a byte message.
     */
    protected static void send(ISocketConnection socketConnection, String message){
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8));
        ThreadPoolManager.getSenderThreads().execute(new SinglePacketSender(socketConnection, buffer));
    }
}
