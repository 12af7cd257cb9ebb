/*
 * Checks that a ThreadLimiter built with this test as its listener and a limit of 5 hands 50
 * submitted Task records back through onRecord. The pool, set in testConcurrency, is shared with
 * the callback, which reads its active count while each task runs. Every callback prints before
 * and after a random 1–5 second sleep, so the output shows how tasks overlap. awaitCompletion is
 * called between two prints so the test waits on the pool before it ends.
 */
package com.velronia.util;

import com.velronia.core.util.RecordEntry;
import com.velronia.cache3.RecordListener;
import com.velronia.errors.ServiceException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ConcurrencyTest extends TestCase implements RecordListener {

	private ThreadLimiter pool;

	private static class Task extends RecordEntry {
		private long startedAt;

	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testConcurrency() {
		int threads = 50;

		try {
			// The test passes itself as the listener, so each executed record comes back through
			// onRecord; if construction throws, the trace is printed and the test returns early.
			pool = new ThreadLimiter(this, 5);
		} catch (ServiceException e1) {
			e1.printStackTrace();
			return;
		}

		for (int i = 0; i < threads; i++) {
			Task task = new Task();
			// The submission time is stamped here and printed in the callback, so the gap to the
			// callback's own output shows how long a task queued.
			task.startedAt = System.currentTimeMillis();
			pool.execute(task);
		}

		System.out.println(StringDecoder.decode(""));
		pool.awaitCompletion(-1L);
		System.out.println(StringDecoder.decode(""));
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	public void onRecord(RecordEntry record) {
		// The cast holds because testConcurrency submits only Task instances.
		Task task = (Task) record;
		System.out.println(StringDecoder.decode("")
				+ Thread.currentThread().getName()
				+ StringDecoder.decode("") + pool.getActiveCount()
				+ StringDecoder.decode("") + task.threadNumber
				+ StringDecoder.decode("") + task.startedAt
				+ StringDecoder.decode(""));

		try {
			// Expects the worker thread's name to be one leading character followed by the number
			// stored in the task's threadNumber; substring(1) drops that first character before
			// parsing.
			assertEquals(
					Integer.parseInt(Thread.currentThread().getName().substring(1)),
					task.threadNumber);
			// Sleeping 1000–5000 ms keeps each worker busy so later tasks must wait for a free
			// slot; an interruption is swallowed and the second print still runs.
			Thread.sleep(FileUtils2.randomBetween(1000, 5000));
		} catch (InterruptedException ie) {
		}

		System.out.println(StringDecoder.decode("")
				+ Thread.currentThread().getName()
				+ StringDecoder.decode("") + pool.getActiveCount()
				+ StringDecoder.decode("") + task.threadNumber
				+ StringDecoder.decode("") + task.startedAt
				+ StringDecoder.decode(""));
	}

}
