/*
 * Caps how many RecordEntry tasks run on a RecordListener at once. execute blocks the caller,
 * polling every 500 ms, until activeCount is below maxThreads. startTask then counts and numbers
 * the task under the lock and starts a new thread that calls onRecord and decrements the count
 * when it finishes. A maxThreads of 0 runs each task on the caller's thread. awaitCompletion polls
 * until no task is active or the timeout passes.
 */
package com.velronia.util;

import com.velronia.core.util.RecordEntry;
import com.velronia.cache3.RecordListener;
import com.velronia.errors.ServiceException;
import com.velronia.license.log.PerfLog;

public class ThreadLimiter {
	
	RecordListener delegate;
	private int maxThreads;
	private int sequence;
	String threadNamePrefix = "";
	String lock = "Mutex";
	private static final String LOGGER_NAME = "CustomSyncrifyThreader";
	
	int activeCount;

	public ThreadLimiter(RecordListener delegate, int maxThreads) throws ServiceException {
		// Zero is allowed and means synchronous execution.
		if (maxThreads < 0 ) {
			throw new ServiceException(unnamed.A.F("")); 
		}
		this.delegate = delegate;
		this.maxThreads = maxThreads;
		this.activeCount = 0; 
		this.sequence = 0; 
	}

	public int getActiveCount() {
		return activeCount;  
	}
	
	public String getThreadNamePrefix() {
		return threadNamePrefix;  
	}

	public void execute( final RecordEntry task ) {
		int maxWaitMillis = 500;
		if (maxThreads == 0 ) {
			// This path leaves activeCount and sequence untouched, so the task gets no sequence
			// number.
			delegate.onRecord(task);
			return; 
		}
		
		// Wait for your turn.
		while (true) {
			if (this.activeCount < maxThreads) {
				startTask(task);
				return; 
			}
			else {
				try { 
					// Interrupts are swallowed and the caller keeps waiting for a free slot.
					Thread.sleep(maxWaitMillis); 
				} catch (InterruptedException e ) {
				}
			}
		}
	}
		
	private void startTask(final RecordEntry task) {
		
		synchronized(lock) {  
			activeCount++; 
			// Numbering starts at 1 and follows start order: the third task started gets 3.
			sequence++; 
			task.setSequence(sequence);
		}
		// Call onRecord on a new thread
		Runnable runnable = new Runnable() { 
			@Override public void run() { 
				// For example, prefix "sync-" and task id 7 give "sync-7"; the prefix is read when
				// the thread runs.
				Thread.currentThread().setName(threadNamePrefix + task.id ); 
				
				PerfLog.log3( PerfLog.DEBUG, LOGGER_NAME, unnamed.A.F("")  + Thread.currentThread().getName());
				try {  
					delegate.onRecord(task); 
				}
				catch (Throwable t ) {
					// Catching every Throwable lets the decrement below always run; a task that
					// died without it would hold its slot forever.
					PerfLog.log2(PerfLog.ERROR, this, unnamed.A.F("")  + t.getMessage(), t);  
				}
				
				synchronized(lock) { 
					activeCount--; 
				}
				PerfLog.log3(PerfLog.DEBUG, LOGGER_NAME, unnamed.A.F("") + Thread.currentThread().getName());
			}
		};
		new Thread( runnable).start();
	}

	public void setThreadNamePrefix(String name) {
		this.threadNamePrefix = name; 
	}

	public void awaitCompletion(long timeout) {
		long start = System.currentTimeMillis(); 
		PerfLog.log3( PerfLog.DEBUG, LOGGER_NAME, unnamed.A.F("")); 

		while (this.activeCount > 0) {
			try { 
				Thread.sleep(500); 
				// A timeout of 0 or less waits without limit; the check follows each sleep, so the
				// method can return up to about 500 ms after the deadline with tasks still
				// running.
				if (timeout > 0 && System.currentTimeMillis() > start + timeout) {
					PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + FileUtils2.formatDuration(timeout) + unnamed.A.F("")); 
					break; 
				}
			} catch (InterruptedException e) {
			} 
		}
		PerfLog.log3(PerfLog.DEBUG,LOGGER_NAME, unnamed.A.F("") + FileUtils2.formatDuration(System.currentTimeMillis() - start));
	}

	
}
