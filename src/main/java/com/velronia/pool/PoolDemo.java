package com.velronia.pool;

import com.velronia.util.FileUtils2;

import java.util.Collections;
import java.util.List;

/*
 * A demo/test class for the thread pool
 */

public class PoolDemo {

	/*
	 * Pauses the current thread for a random time, then
	 * occasionally fails with a division by zero 
	 */
	private void pause () {
		try {
			Thread.sleep (FileUtils2.randomInt (20,5000));
		}
		catch (InterruptedException e1) {
		}
		int x= FileUtils2.randomInt (2,1000)%10;
		x= 1/x;
	}
	
	/*
	 * Reads and executes commands until the user quits 
	 */
	private void processCommands () 
	{
		while (true) 
		{
			String line= FileUtils2.prompt (unnamed.A.F (""), unnamed.A.F (""));
			if (line.equals (unnamed.A.F (""))) {
				break;     // User typed quit			
			}
			if (line.equals (unnamed.A.F (""))) 
			{
				// User typed status, show the # of items in the pool and the idle ones
				System.out.println (unnamed.A.F ("") + ThreadPool.getInstance ().size ());
				System.out.println (unnamed.A.F ("") + ThreadPool.getInstance ().countIdle ());
				
				List<TimedEntry> items= ThreadPool.getInstance ().findStale (60000);
				Collections.sort (items);
				for (int i=0; i < items.size (); i++) 
				{
					TimedEntry e= items.get (i);
					System.out.println (unnamed.A.F ("")  + FileUtils2.formatTime (e.timestamp) + unnamed.A.F ("") +  e.toString ());
				}
				
				continue;
			}
			try {
				int reps= Integer.parseInt (line);
				// If the user typed a number, run as many tests as requested
				for (int i=0; i < reps; i++) {
					runTest ();
				}				
			}
			catch (NumberFormatException e) {				
				System.out.println (unnamed.A.F (""));
			}
		}
	}
	
	
	/*
	 * Run the test in a pooled thread
	 */	
	public void runTest () 
	{
		// Set up the call back
		Callback listener= new Callback () 
		{
			@Override
			public void onResult (Object task) 
			{
				pause ();	
			}
		};

		ThreadPool threadPool= ThreadPool.getInstance ();
		if (threadPool == null) {
			System.out.println (unnamed.A.F (""));
			return;
		}

		// Acquire a thread from the pool
		PoolWorker theWorker;
		theWorker= (PoolWorker)threadPool.acquire ();
		if (theWorker == null) {
			System.out.println (unnamed.A.F (""));
			return;
		}
		
		// Assign the listener to the worker and clear its task
		theWorker.setListener (listener);
		theWorker.setTask (null);

		// Wake the worker up
		theWorker.interrupt ();
	}
	
	
	
	/*
	 * Runs the interactive demo
	 */
	public static void main(String[] args) 
	{
		new PoolDemo ().processCommands ();
		System.exit (0);		
	}
}
