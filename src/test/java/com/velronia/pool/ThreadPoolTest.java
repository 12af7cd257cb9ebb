/*
 * Takes a PoolWorker from the shared ThreadPool, gives it a Callback and a task, then interrupts
 * it to wake it. The worker must pass that same task object to onResult within ten seconds.
 */
package com.velronia.pool;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest {

	@Test
	public void aWokenWorkerRunsTheCallbackWithItsTask() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// The one-slot array lets the anonymous callback hand its argument back to the test
		// thread. The latch's countDown happens-before await returns, so the read sees the write.
		final Object[] seen = new Object[1];
		final Object task = new Object();
		PoolWorker worker = (PoolWorker) ThreadPool.getInstance().acquire();
		worker.setListener(new Callback() {
			@Override
			public void onResult(Object t) {
				seen[0] = t;
				done.countDown();
			}
		});
		worker.setTask(task);
		// Listener and task are set before the interrupt wakes the worker, so both are in place
		// when it runs.
		worker.interrupt();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertSame(task, seen[0]);
	}
}
