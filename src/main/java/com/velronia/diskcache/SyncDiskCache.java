package com.velronia.diskcache;

import java.io.File;
import java.io.IOException;

/**
 * This provides a disk cache whose lookup and update operations are synchronized.
 * */
public class SyncDiskCache <K,V> extends DiskCache <K,V>
{
	/**
	 * Removes the entry for the key from the collection and returns its value.
	 */
	public synchronized V take(K key) throws IOException
	{
		return super.take(key);
	}
	
	/**
	 * Place an item in the collection.
	 */
	public synchronized V put(K key, V value) throws IOException
	{
		return super.put(key, value);
	}
	
	public SyncDiskCache(File baseDir)
	{
		super(baseDir);
	}
	
	/**
	 * Returns true if the specified key exists in the collection, false otherwise.
	 */
	public synchronized boolean containsKey(K key) throws IOException
	{
		return super.containsKey(key);
	}
    
    /**
     * Returns the value for the key, or null if not found.
     */
	public synchronized V get(K key) throws IOException
	{
		return super.get(key);
	}
}
