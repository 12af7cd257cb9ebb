package com.velronia.pool;

import com.velronia.license.log.PerfLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/*
 * An object pool that grows in size as needed. Items created for the pool are never destroyed. 
 */

public abstract class ObjectPool {
	private Vector<TimedEntry> items;
	private int nextIndex;
	protected int minSize, maxSize, growBy;
	private static final int WAIT_MILLIS= 1000;
	private static final int MAX_RETRIES= 2;
	
	public ObjectPool (int min, int max, int growBy ) 
	{
		minSize= Math.max (1, min);
		maxSize= Math.max (min, max);
		this.growBy= Math.min ((max - min), growBy);
		items= new Vector<TimedEntry>(max, growBy);
		
		// Initialize the pool
		TimedEntry item;
		for (int i=0; i < min; i++) {
			item= new TimedEntry ();
			item.marked= true;
			item.value= create ();
			items.add (item);
		}
	}	
	
	
	/*
	 * Acquire an object from the pool
	 * @return object from the pool, or null if none became available
	 */
	public synchronized Object acquire() 
	{
		// This function and the release method must be synchronized
		// as several threads may acquire objects from the
		// pool at the same time.
		
		Object value= null;
		int limit=0;
		while (true) 
		{
			int max= items.size ();
			if (nextIndex >= max) {
				nextIndex= 0;
			}
			for (int i=nextIndex; i < max; i++) 
			{
				TimedEntry e= items.get (i);
				if (e.marked) 
				{
					value= e.value;
					nextIndex= i+1;
					if (nextIndex == maxSize) {
						nextIndex= 0;
					}
					e.marked= false;
					e.timestamp= System.currentTimeMillis ();
					if (value != null) {
						return value;
					}
					break;
				}
			}
			if (value != null) 
			{
				break;
			}
			
			PerfLog.log (PerfLog.DEBUG, this, unnamed.A.F ("") + items.size ());
			// Grow the pool only on the first attempt
			if ((limit < 1) && (items.size () < maxSize)) 
			{
				int nextIndex= items.size ();
				int count= Math.min (growBy, maxSize - items.size ());
				for (int i= 0; i < count; i++) 
				{
					TimedEntry item= new TimedEntry ();
					item.marked= true;
					item.value= create ();
					item.timestamp= System.currentTimeMillis ();
					items.add (item);
				}
				value= items.get (nextIndex).value;
				items.get (nextIndex).marked= false;
				return value;
			}
			if (value == null) 
			{
				if (limit < MAX_RETRIES) 
				{
					limit++;
					try {
						// Wait a while and try again
						wait (WAIT_MILLIS);
					}
					catch (InterruptedException e) {
					}
				}
			}
			if ((value != null) || (limit == MAX_RETRIES)) {
				break;
			}
		}
		return value;
	}
	
	/*
	 * Returns the total number of items in the object pool, irrespective of whether
	 * they are idle.
	 * @return - Count of items in the object pool
	 */
	public int size () {
		return items.size ();
	}
	
	
	/*
	 * This method determines the number of idle entries in the objects pool
	 * @return - Count of idle entries in the object pool
	 */
	public int countIdle () 
	{
		int idle=0;
		for (int i=0; i < items.size (); i++) {
			TimedEntry e= items.get (i);
			if (e.marked) {
				idle++;
			}
		}
		return idle;
	}
	
	
	
	/*
	 * This method finds entries in use whose timestamp is older than the given age
	 * @param age - We will identify entries only older than this age
	 * @return - List matching Entries  
	 */
	public List<TimedEntry> findStale (long age) 
	{
		List<TimedEntry> result= new ArrayList<TimedEntry>(items.size ());
		for (int i=0; i < items.size (); i++) 
		{
			TimedEntry e= items.get (i);
			if (!e.marked && ((e.timestamp + age) < System.currentTimeMillis ())) {
				result.add (e);
			}
		}
		return result;
	}
	
	/*
	 *  Release the object back into the available pool
	 * @param returnee - Object to be returned back to the pool
	 * @exception ArrayStoreException if object is not found in the pool 
	 */
	public synchronized void release (Object returnee) throws ArrayStoreException 
	{
		// This function and the acquire function must be synchronized
		// as several threads may acquire objects from the
		// pool at the same time.
		boolean foundIt= false;
		for (int i=0; i < items.size (); i++) 
		{
			TimedEntry e= items.get (i);
			if (e.value == returnee) {
				foundIt = true;
				e.marked= true;
				e.timestamp= System.currentTimeMillis ();
				break;
			}
		}
		
		if (!foundIt) 
		{
			throw new ArrayStoreException (unnamed.A.F (""));
		}
	}


	/*
	 * Returns the maximum size of the pool
	 * @return Max size
	 */
	public int getMaxSize() {
		return maxSize;
	}
	
	/*
	 * Every implementation of ObjectPool must define a method to create items
	 * @return - Created object belonging to the pool
	 */
	public abstract Object create ();
	
}
