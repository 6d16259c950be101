package com.nordara.storm.server.threads.executors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** A pool of one thread and a queue of one, fed by several threads at once. */
class SmartBlockingPoolExecutorTest {

	@Test
	void concurrentCallersWaitInsteadOfBeingRefused() throws Exception {
		SmartBlockingPoolExecutor pool = new SmartBlockingPoolExecutor(1, 1, Executors.defaultThreadFactory());
		AtomicInteger ran = new AtomicInteger();
		ConcurrentLinkedQueue<Exception> refused = new ConcurrentLinkedQueue<>();
		List<Thread> callers = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			Thread caller = new Thread(() -> {
				try {
					for (int j = 0; j < 25; j++)
						pool.execute(ran::incrementAndGet);
				} catch (Exception e) {
					refused.add(e);
				}
			});
			caller.start();
			callers.add(caller);
		}
		for (Thread caller : callers)
			caller.join();
		assertEquals(List.of(), List.copyOf(refused));
		for (int i = 0; i < 100 && ran.get() < 100; i++)
			Thread.sleep(50);
		assertEquals(100, ran.get());
	}
}
