/*
 * Creates and holds the server's four thread groups. One is a list of socket reader tasks, each
 * started immediately. The other three are SmartPoolExecutor pools for workers, senders and
 * transport, each sized from the thread settings and given its own task factory. initialize must
 * run before the getters are useful, since every field stays null until then. HostSocketUnit takes
 * the reader list, and StormStreamingServer queues event executors on the worker pool.
 */
package com.nordara.storm.server;

import com.nordara.sockets.threads.SocketReadTask;
import com.nordara.storm.Config;
import com.nordara.storm.server.threads.executors.SmartPoolExecutor;
import com.nordara.storm.server.threads.factories.SenderTaskFactory;
import com.nordara.storm.server.threads.factories.TransportTaskFactory;
import com.nordara.storm.server.threads.factories.WorkerTaskFactory;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class
ThreadPoolManager
{
    private static ArrayList<SocketReadTask> readerThreads;
    private static SmartPoolExecutor workerThreads;
    private static SmartPoolExecutor senderThreads;
    private static SmartPoolExecutor transportThreads;

    private static Logger logger;

    public static void
    initialize()
    {
        logger = LogManager.getLogger(ThreadPoolManager.class);

        // Presized to the configured count; a count of 0 leaves the list empty with no reader
        // started.
        readerThreads = new ArrayList<>(Config.getThreadSettings().getReaderThreadCount());

        for ( int i = 0; i < Config.getThreadSettings().getReaderThreadCount(); i++ )
        {
            SocketReadTask readerThread = new SocketReadTask();
            readerThreads.add(readerThread);
            // Each reader is started as soon as it is added, before the pools exist.
            readerThread.start();
        }

        workerThreads = new SmartPoolExecutor(
            Config.getThreadSettings().getWorkerThreadCount(),
            new WorkerTaskFactory());

        senderThreads = new SmartPoolExecutor(
            Config.getThreadSettings().getWriterThreadCount(),
            new SenderTaskFactory()
        );

        transportThreads = new SmartPoolExecutor(
            Config.getThreadSettings().getTransportThreadCount(),
            new TransportTaskFactory()
        );
    }

    public static ArrayList<SocketReadTask>
    getReaderThreads()
    {
        return readerThreads;
    }

    public static SmartPoolExecutor
    getWorkerThreads()
    {
        return workerThreads;
    }

    public static SmartPoolExecutor
    getSenderThreads()
    {
        return senderThreads;
    }

    public static SmartPoolExecutor
    getTransportThreads()
    {
        return transportThreads;
    }

    /**
     * Exposes this class's logger, which is null before initialize.
     */
    public static Logger
    getLogger()
    {
        return logger;
    }
}
