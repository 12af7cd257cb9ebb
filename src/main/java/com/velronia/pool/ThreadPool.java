package com.velronia.pool;

/*
 * An object pool implementation that uses threads
 * as objects. This class is a singleton.  
 */


public class ThreadPool extends ObjectPool {

	public static int defaultMinSize= 1;
	public static int defaultMaxSize= 5000;
	public static int defaultGrowBy=1;
	
	private static ThreadPool instance= null;
	
	@Override
	public Object create ()
	{
		PoolWorker worker= new PoolWorker ();
		worker.start (); // The worker waits until it is woken up
		return worker;
	}
	
	public static ThreadPool getInstance ()
	{
		if (instance == null) {
			instance= new ThreadPool ();
		}
		return instance;
	}
	
	private ThreadPool () 
	{
		super (defaultMinSize, defaultMaxSize, defaultGrowBy);
	}
	
}
