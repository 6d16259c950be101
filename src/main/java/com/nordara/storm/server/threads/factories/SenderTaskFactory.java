/*
 * Gives NamedThreadFactory the fixed prefix "SenderThread"; the rest of each thread name is made
 * by that base class.
 */
package com.nordara.storm.server.threads.factories;

import com.nordara.sockets.util.NamedThreadFactory;

/**
 * Names the threads of ThreadPoolManager's sender pool "SenderThread-N".
 */
public class SenderTaskFactory extends NamedThreadFactory {

	public SenderTaskFactory() {
		super("SenderThread");
	}
}
