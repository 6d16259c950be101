package com.nordara.storm.server.threads.executors;

import com.nordara.storm.server.ThreadPoolManager;
import com.nordara.storm.streaming.applications.notification.INotification;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends a subscription push to all waiting output pipelines on a worker thread.
 */
public class NotifyExecutor implements Runnable {
    /**
     * List of capturers that intended to read from the data source
     */
    private CopyOnWriteArrayList<IOutputPipeline> awaitingList;

    /**
     * The notification that is passed to each waiting pipeline.
     */
    private INotification notification;

    /**
     * Handles a broadcast to notify all waiting pipelines.
     *
     * @param awaitingList blocked transport workers.
     * @param notification notification to deliver.
     */
    public NotifyExecutor(CopyOnWriteArrayList<IOutputPipeline> awaitingList, INotification notification) {
        this.awaitingList = awaitingList;
        this.notification = notification;
    }

    @Override
    public void run() {
        ThreadPoolManager.getWorkerThreads().increment();
        try {
            // A null list notifies nobody.
            if (awaitingList != null) {
                // A CopyOnWriteArrayList iterator is a snapshot. Pipelines added or removed during
                // delivery are not seen by this broadcast.
                Iterator<IOutputPipeline> cachedList = awaitingList.iterator();
                cachedList.forEachRemaining(s -> {
                    // A pipeline that throws stops delivery to those after it. The outer catch
                    // logs the exception.
                    s.onSubscriptionUpdate(notification);
                });
            }
        } catch (Exception e) {
            ThreadPoolManager.getLogger().error("RTMPPacketExecutor Exception: ", e);
        } finally {
            delete();
            ThreadPoolManager.getWorkerThreads().decrement();
        }
    }

    private void delete() {
        // Only the list is dropped. The notification stays referenced.
        awaitingList = null;
    }

}
