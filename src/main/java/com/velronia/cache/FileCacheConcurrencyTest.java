/*
 * Starts seventeen threads that each call addToSecond on the shared singleton with the same
 * CachedFile, and asserts that no returned slot index was already recorded by another thread.
 * Slots taken here stay occupied in the singleton after the test.
 */
package com.velronia.cache;

import com.velronia.util.FileUtils2;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Checks that concurrent additions to the FileCache get distinct slots.
 */
public class FileCacheConcurrencyTest {
	@After
	public void tearDown() throws Exception {
	}
	
	
	@Test
	public void testConcurrentAdd() {
		final CachedFile l = new CachedFile();
		final Set<Integer> s = new HashSet<Integer>();
		FileCache.getInstance();
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// The lowest free slot is chosen under secondLock, so the indices differ unless
				// the cache is disabled or full, when every call returns -2.
				int i = FileCache.getInstance().addToSecond(l);
				Assert.assertFalse(s.contains(i));
				s.add(i);
			}
		};
		
		Thread t1 = new Thread(r);
		t1.start();
		Thread t2 = new Thread(r);
		t2.start();
		Thread t3 = new Thread(r);
		t3.start();
		Thread t4 = new Thread(r);
		t4.start();
		Thread t5 = new Thread(r);
		t5.start();
		Thread t6 = new Thread(r);
		t6.start();
		Thread t7 = new Thread(r);
		t7.start();
		Thread t8 = new Thread(r);
		t8.start();
		Thread t9 = new Thread(r);
		t9.start();
		Thread t10 = new Thread(r);
		t10.start();
		Thread t11 = new Thread(r);
		t11.start();
		Thread t12 = new Thread(r);
		t12.start();
		Thread t13 = new Thread(r);
		t13.start();
		Thread t14 = new Thread(r);
		t14.start();
		Thread t15 = new Thread(r);
		t15.start();
		Thread t16 = new Thread(r);
		t16.start();
		Thread t17 = new Thread(r);
		t17.start();
		
		
		// The threads are never joined; the test method just waits 20 seconds while they run.
		FileUtils2.pause(20000);
	}
	
	
	@Before
	public void setUp() throws Exception {
	}
}
