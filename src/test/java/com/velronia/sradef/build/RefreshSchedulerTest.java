/*
 * Adds a throwing Notifier and a counting Notifier to the RefreshScheduler singleton, then calls
 * runNow once. The counting task must still have run exactly once, so an exception from one task
 * does not stop the others.
 */
package com.velronia.sradef.build;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Periodic refresh: each added task is triggered when the scheduler runs its tasks */
public class RefreshSchedulerTest {

	@Test
	public void runNowTriggersEveryTaskEvenAfterOneFails() {
		// AtomicInteger gives the anonymous Notifier a counter it can change from inside
		// onTrigger.
		final AtomicInteger runs = new AtomicInteger();
		RefreshScheduler.getInstance().addTask(new Notifier() {
			public void onTrigger() { throw new IllegalStateException("fails"); }
			public String getLabel() { return "failing"; }
		});
		RefreshScheduler.getInstance().addTask(new Notifier() {
			public void onTrigger() { runs.incrementAndGet(); }
			public String getLabel() { return "counting"; }
		});
		RefreshScheduler.getInstance().runNow();
		assertEquals(1, runs.get());
	}
}
