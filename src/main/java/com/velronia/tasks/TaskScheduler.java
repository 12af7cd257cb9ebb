package com.velronia.tasks;

import com.velronia.license.log.PerfLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A task scheduler that executes tasks one at a time
 * 
 * How it works:
 * (1) When starting up, register your tasks.  Tasks are executed in the order in which they are registered. 
 * (2) Tasks should be fast and should not take a long time to return. 
 * (3) Every cycle runs all registered tasks again.
 */

public class TaskScheduler
{
	public static final int IDLE = 0;
	public static final int RUNNING = 1;
	
	// =========================================================================
	// Properties
	// =========================================================================
	private int state;					// State of the task scheduler
	static int intervalMillis= 1000 * 60;// Sleep time between two cycles
	long lastElapsed;					// Last elapsed time
	long maxElapsed;					// Maximum elapsed time
	long cycleStart;					// Last cycle start time
	long maxElapsedStart;				// Cycle start time at which the max cycle time was recorded  
	long nextDeadline;					// At what time, will the next event occur
	private Vector<Task> tasks= new Vector<Task>(10);
	boolean paused;						// If true, scheduler threads will stay alive but not do any work 
	private static final String EMPTY= "";
	private static TaskScheduler instance= null;
	
	// =========================================================================
	// Singleton
	// =========================================================================
	public static TaskScheduler getInstance ()
	{
		if (instance == null) {
			instance= new TaskScheduler ();
		}
		return instance;
	}
	
	private TaskScheduler ()
	{
		startMonitor();
	}
	
	
	public long getNextDeadline() {
		return nextDeadline;
	}
	
	/*
	 * Sets the time between two cycles, in minutes
	 */
	public static void setInterval (int interval)
	{
		intervalMillis= interval * 60 * 1000;
	}
	
	
	/*
	 * This method causes the scheduler to run one cycle
	 */
	public void runCycle ()
	{
		PerfLog.log (PerfLog.INFO, this, unnamed.A.F ("") );
		runTasks (false);
		PerfLog.log (PerfLog.INFO, this, unnamed.A.F ("") );
	}
	
	
	public String getStatus() {
		String state_= state==IDLE ? unnamed.A.F ("") : unnamed.A.F ("");
		if (paused) {
			state_+= unnamed.A.F ("");
		}
		return state_;
	}
	
	
	public int getState() {
		return state;
	}
	public boolean isPaused () {
		return paused;
	}
	public void addTask (Task task)
	{
		tasks.add (task);
	}
	
	public long getLastElapsed() {
		return lastElapsed;
	}

	public int getInterval() {
		return intervalMillis;
	}
	
	/*
	 * Given a time duration, this method will keep looking at the current state
	 * of the task scheduler and will return when it is idle.
	 */
	public boolean waitWhileRunning (long maxSleepMillis)
	{
		if (state != TaskScheduler.RUNNING) {
			return true;
		}
		
		long now= System.currentTimeMillis();
		while (state == RUNNING)
		{
			try {
				// Waited too long
				if ((System.currentTimeMillis ()-now) > maxSleepMillis) {
					return false;
				}
				// Sleep for 200 ms and continue. 
				Thread.sleep (200);
			}
			catch (InterruptedException e) {
			}
		}
		return true;
	}
	
	
	private void startMonitor () {
		state= IDLE;
		paused= false;
		MonitorRunnable monitor= new MonitorRunnable (this);
		new Thread (monitor).start ();
	}
	
	/*
	 * While paused, the monitor thread stays alive but skips its cycles
	 */
	public void setPaused (boolean paused) {
		this.paused= paused;
	}
	
	
	/*
	 * Runs all tasks one at a time
	 * @param scheduled - True if scheduled, false if runs outside schedule
	 */
	public synchronized void runTasks (boolean scheduled)
	{
		if (System.getProperty (unnamed.A.F ("")) != null)
		{
			// When the property is set, scheduled runs are skipped
			if (scheduled) {
				return;
			}
		}
		state= TaskScheduler.RUNNING;
		Task task= null;
		PerfLog.log (PerfLog.DEBUG, EMPTY, unnamed.A.F (""));
		for (int i=0; i < tasks.size (); i++)
		{
			try {
				task= tasks.get (i);
				if (task == null) {
					continue;
				}
				if (scheduled) {
					PerfLog.log (PerfLog.INFO, this, unnamed.A.F ("") + task.getName3 () + unnamed.A.F (""));
				}
				PerfLog.log (PerfLog.DEBUG, EMPTY, unnamed.A.F ("")+ task.getName3 ());
				task.execute (scheduled);
				PerfLog.log (PerfLog.DEBUG, EMPTY, unnamed.A.F ("") + task.getName3 ());
			}
			catch (Throwable e) {
				PerfLog.log (PerfLog.ERROR, this, unnamed.A.F ("") + e.getMessage (), e);
			}
		}
		state= TaskScheduler.IDLE;
	}

	
	public long getMaxElapsed() {
		return maxElapsed;
	}
	
	
	public List<String> getTaskNames () 
	{
		List<String> taskList= new ArrayList<String>(tasks.size ());
		for (int i=0; i < tasks.size (); i++) {
			Task task= tasks.get (i);
			taskList.add (task.getName3 ());
		}
		return taskList;
	}
	
	
	public long getCycleStart() {
		return cycleStart;
	}
	public long getMaxElapsedStart() {
		return maxElapsedStart;
	}
	
	/**
	 * Removes a task
	 * @param task - to remove
	 */
	public void removeTask (Task task) 
	{
		tasks.remove (task);
	}
	
}
