/*
 * Gives NamedThreadFactory the fixed prefix "WorkerThread"; the rest of each thread name is made
 * by that base class.
 */
package com.nordara.storm.server.threads.factories;

import com.nordara.sockets.util.NamedThreadFactory;

/**
 * Names the threads of ThreadPoolManager's worker pool "WorkerThread-N".
 */
public class WorkerTaskFactory extends NamedThreadFactory {

	public WorkerTaskFactory() {
		super("WorkerThread");
	}
}
