/*
 * Drives the scheduler's periodic cycles on its own thread: each pass records when the next cycle
 * is due, sleeps one interval, and, unless paused, runs the tasks and then writes the cycle's
 * duration and any new maximum straight into the scheduler's package-visible fields.
 */
package com.velronia.tasks;

import com.velronia.license.log.PerfLog;

/*
 * Monitor thread that executes task scheduler
 */

class MonitorRunnable implements Runnable 
{
	final TaskScheduler scheduler;
	MonitorRunnable (TaskScheduler scheduler) 
	{
		this.scheduler= scheduler;
	}
	@Override
	public void run() 
	{
		while (true) 
		{
			Thread.currentThread ().setName (unnamed.A.F (""));
			scheduler.nextDeadline = System.currentTimeMillis() +  TaskScheduler.intervalMillis;
			try {
				// The interval is read again on each pass, so a setInterval call takes effect at
				// the next sleep.
				Thread.sleep (TaskScheduler.intervalMillis);
			}
			catch (InterruptedException e1) {	
			}
			
			if (scheduler.paused) {
				PerfLog.log (PerfLog.INFO, this, unnamed.A.F (""));
				continue;
			}
			
			scheduler.cycleStart= System.currentTimeMillis ();
			scheduler.runTasks (false);
			scheduler.lastElapsed= System.currentTimeMillis ()-scheduler.cycleStart;
			if (scheduler.lastElapsed > scheduler.maxElapsed) {
				scheduler.maxElapsed= scheduler.lastElapsed;
				scheduler.maxElapsedStart= scheduler.cycleStart;
			}
		}
	}
}
