/*
 * Thread factory that tags each new thread with a shared prefix and a running number.
 */
package com.nordara.sockets.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread it makes "prefix-N", counting from 1.
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String threadPrefix;
	/**
	 * The atomic counter keeps numbers unique when several threads request threads at once; each
	 * factory counts on its own.
	 */
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	public NamedThreadFactory(String threadPrefix) {
		this.threadPrefix = threadPrefix;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		return new Thread(runnable, threadPrefix + "-" + threadNumber.getAndIncrement());
	}
}
