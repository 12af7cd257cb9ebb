package com.velronia.tasks;

/**
 * Task that is executed by the Task Scheduler
 */

public interface Task 
{
	/**
	 * Every task is identified by a name
	 * @return Identity
	 */
	public String getName3 ();
	
	/**
	 * Executes the task
	 * @param scheduled
	 */
	public void execute (boolean scheduled);
	
}
