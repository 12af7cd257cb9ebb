package com.velronia.diskcache;

import java.io.File;
import java.io.IOException;

public class SyncDiskQueue<K,V> extends DiskQueue<K, V> {

	/**
	 * Get the value of the next entry stored under the current key,
	 * or null if there is none.
	 */
	public synchronized V next() throws IOException {
		return super.next();
	}

	public SyncDiskQueue(File baseDir)
	{
		super(baseDir);
	}
	
	/**
	 * This removes the current element from the collection and returns it.
	 */
	public synchronized V removeHead() throws IOException
	{
		return super.removeHead();
	}
	
	/**
	 * Place an item in the collection. This put is guaranteed NOT to replace
	 * another object with the same key.
	 */
	public synchronized V put(K key, V value) throws IOException
	{
		return super.put(key, value);
	}
	
    /**
     * Returns the value of the first entry stored under the key and makes
     * it the current entry.
     */
	public synchronized V get(K key) throws IOException
	{
		return super.get(key);
	}
	
	/**
	 * Removes every entry stored under the key. Always returns null.
	 */
	public synchronized V take(K key) throws IOException
	{
		return super.take(key);
	}

}
