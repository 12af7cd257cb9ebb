/*
 * Sleeps for its delay in ms, then drains the shared queue by calling removeFirst until isEmpty
 * reports the queue empty.
 */
package com.velronia.util;

class DelayedWorker implements Runnable {
	
	private final SyncQueue queue; 
	private final int delay; 
	final ConcurrencyTest2 outer; 
	
	DelayedWorker(ConcurrencyTest2 outer, int delay, SyncQueue queue) {
		this.outer = outer; 
		this.delay = delay;
		this.queue = queue; 
	}
	
	public void run () {
		FileUtils2.sleep(delay);
		while (!this.queue.isEmpty()) {
			this.queue.removeFirst();
		}
	}
}
