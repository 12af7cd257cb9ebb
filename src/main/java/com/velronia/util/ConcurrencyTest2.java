/*
 * Stress-tests SyncQueue by sharing one queue among many threads. Two producer threads each walk
 * 10000 random 10-character strings and add the ones the queue does not report as present. Twelve
 * consumer threads drain the queue after delays from 0 to 60 s. A printer thread reports the queue
 * size and the shared addedCount every 1.5 s. The test asserts nothing and returns only when
 * FileUtils2.pause() does.
 */
package com.velronia.util;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ConcurrencyTest2 extends TestCase {

	/**
	 * Shared by both producer threads and read by the printer thread. It counts only the adds made
	 * by addUniqueItems, not the two seed entries.
	 */
	int addedCount = 0; 
	
	private void addUniqueItems (final SyncQueue<String> items, final List<String> others) {
		Runnable runnable = new Runnable () {
			public void run() {
				for (String s : others) {
					// The contains check and the add are separate calls with a 15 ms sleep between
					// them, so other threads can change the queue in that gap.
					if (!tryAddItem(items, s)) {
						FileUtils2.sleep(15);
						items.add(s);
						addedCount ++; 
					}
				}
			}
			
		};
		new Thread (runnable).start();		
	}
	
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Only asks contains and never adds. It returns true when the value is already present, and
	 * false when the value is absent or when contains throws; in the throwing case the error is
	 * printed.
	 */
	private boolean tryAddItem (SyncQueue<String> items, String value) {
		boolean result = false; 
		try {
			result = items.contains (value); 
		} catch (Throwable e) {
			System.err.println (e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
			e.printStackTrace();
		}
		return result; 
	}
	
	private List<String> generateStrings (int count) {
		List<String> out = new ArrayList<String> ();
		for (int i=0; i < count; i ++) {
			out.add(FileUtils2.randomString(10));
		}
		return out; 
	}
		
	
	/**
	 * Prints the queue size and the number of added elements, once every 1.5 seconds
	 * @param queue the queue containing elements to check
	 */
	private void startPrinter (final SyncQueue<String> queue) {
		Runnable runnable = new Runnable () {
			public void run() {
				int cntr = 0; 
				// 130 rounds of 1500 ms keep the printer running for about 195 seconds.
				while (cntr < 130) {
					FileUtils2.sleep(1500);
					System.out.println (cntr ++ + StringDecoder.decode("") + queue.size() + StringDecoder.decode("") + addedCount);
				}
			}
			
		};
		new Thread (runnable).start();		
	}
	
	public void testConcurrentAccess() {
		SyncQueue<String> list = new SyncQueue<String>();
		// Seeds two entries, which the consumer started next with delay 0 can drain right away.
		list.add (StringDecoder.decode(""));
		list.add (StringDecoder.decode(""));
		
		startConsumer (list, 0);

		List<String> someElements = generateStrings(10000);
		List<String> someMoreElements = generateStrings(10000);
		addUniqueItems (list, someElements);
		addUniqueItems (list, someMoreElements);
		
		
		// The remaining consumers start at 5 s and then every 5 s from 15 s to 60 s. Each one
		// drains whatever is queued at that moment and then ends.
		startConsumer (list, 5000);
		startConsumer (list, 15000);
		startConsumer (list, 20000);
		startConsumer (list, 25000);
		startConsumer (list, 30000);
		startConsumer (list, 35000);
		startConsumer (list, 40000);
		startConsumer (list, 45000);
		startConsumer (list, 50000);
		startConsumer (list, 55000);
		startConsumer (list, 60000);

		startPrinter (list);
		FileUtils2.pause(); 
	}	
	
	private void startConsumer (SyncQueue<String> items, final int delay) {
		DelayedWorker worker = new DelayedWorker (this, delay, items); 
		new Thread (worker).start();
	}


	protected void tearDown() throws Exception {
		super.tearDown();
	}


}
