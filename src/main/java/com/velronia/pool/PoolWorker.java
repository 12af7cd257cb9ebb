package com.velronia.pool;

import com.velronia.license.log.PerfLog;

/*
 * Pooled worker thread that runs its callback each time it is woken up
 */

public class PoolWorker extends Thread {

	private volatile Object task;
	private volatile Callback listener;

	public void setListener (Callback listener) {
		this.listener= listener;
	}
	
	@Override
	public void run () 
	{
		while (true) 
		{
			// Wait for the main thread to assign a task
			waitForTask ();

			if (listener != null) {
				try {
					listener.onResult (task);
				}
				catch (Exception e) 
				{
					e.printStackTrace ();
				}
			}

			try {		
				// Release this worker, the thread is still alive								
				// This call does not terminate the thread; it waits again
				// until it is woken up by the next caller								
				ThreadPool.getInstance ().release (this);
			}
			catch (RuntimeException e2) {
				PerfLog.log (PerfLog.ERROR, this, unnamed.A.F ("") + e2.getMessage () + unnamed.A.F ("") + Thread.currentThread ().getName ());
			}
		}			

	}

	protected synchronized void waitForTask () 
	{
		// Sleep until interrupted
		try {		
			wait ();
		}
		catch (InterruptedException e1) {
		}
	}
	
	public void setTask (Object task) { this.task= task; }
}
