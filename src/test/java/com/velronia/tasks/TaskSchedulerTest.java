/*
 * Registers three tasks on the TaskScheduler singleton, the middle one throwing, and runs one
 * cycle. It removes the failing task and runs again. The shared StringBuilder records execution
 * order, and the scheduler must be IDLE at the end.
 */
package com.velronia.tasks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TaskSchedulerTest {

	/** Each cycle runs the registered tasks in order; a failing task does not stop the others. */
	@Test
	public void runsTheTasksInOrderPastAFailure() {
		final StringBuilder ran = new StringBuilder();
		Task a = task("a", ran, false), bad = task("bad", ran, true), b = task("b", ran, false);
		TaskScheduler s = TaskScheduler.getInstance();
		s.addTask(a);
		s.addTask(bad);
		s.addTask(b);
		s.runTasks(false);
		s.removeTask(bad);
		s.runTasks(false);
		// All three are removed because the singleton scheduler would otherwise keep them for
		// other tests.
		s.removeTask(a);
		s.removeTask(b);
		// 'a bad b ' from the first cycle shows b still ran after bad threw. 'a b ' from the
		// second shows removeTask took bad out.
		assertEquals("a bad b a b ", ran.toString());
		assertEquals(TaskScheduler.IDLE, s.getState());
	}

	private static Task task(final String name, final StringBuilder ran, final boolean fail) {
		return new Task() {
			public String getName3() {
				return name;
			}

			public void execute(boolean scheduled) {
				// The name is appended before the possible throw, so the failing task is still
				// recorded.
				ran.append(name).append(' ');
				if (fail)
					throw new IllegalStateException(name);
			}
		};
	}
}
