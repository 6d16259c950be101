/*
 * Gives NamedThreadFactory the fixed prefix "TransportThread"; the rest of each thread name is
 * made by that base class.
 */
package com.nordara.storm.server.threads.factories;

import com.nordara.sockets.util.NamedThreadFactory;

/**
 * Names the threads of ThreadPoolManager's transport pool "TransportThread-N".
 */
public class TransportTaskFactory extends NamedThreadFactory {

	public TransportTaskFactory() {
		super("TransportThread");
	}
}
