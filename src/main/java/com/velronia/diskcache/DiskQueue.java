package com.velronia.diskcache;

import java.io.File;
import java.io.IOException;

public class DiskQueue<K,V> extends DiskCache<K, V> {

	public DiskQueue(File dir)
	{
		super(dir);
	}
	
	public V head() throws IOException
	{
		if (currentName == null)
			return null;
		
		File valueFile = new File(valueDir, currentName);
		return (V)readValue(valueFile);
	}
	
	/**
	 * Get the value of the next entry stored under the current key,
	 * or null if there is none.
	 */
	public V next() throws IOException
	{
		return super.find(null, true);
	}
	
	/**
	 * Removes every entry stored under the key. Always returns null.
	 */
	public V take(K key) throws IOException
	{
		super.remove(key, false);
		return null;
	}
	
	/**
	 * This removes the current element from the collection and returns it.
	 */
	public V removeHead() throws IOException
	{
		if (currentName == null)
			return null;
		
		String path = currentName;
		currentName = null;
		
		File curFile = new File(keyDir, path);
		if (!curFile.exists()) return null;
		
		// Read the value.
		File valueFile = new File(valueDir, path);
		Object value = readValue(valueFile);
		
		// Delete the key and value
		curFile.delete();
		valueFile.delete();
		
		// Now, slide each path and paths
		// for collisions down, so that
		// they now occupy the free space
		// where this entry was deleted.
		String nextPath = path;
		while (true)
		{
			nextPath = offsetName(nextPath, 1);

			curFile = new File(keyDir, nextPath);
			
			// If the next collision file does not exist,
			// then we've exhausted them all...
			if (!curFile.exists())return (V)value;
			
			// The first following entry with the current key
			// becomes the current entry after the shift.
			if (currentName == null && readValue(curFile).equals(currentKey))
			{
				currentName = offsetName(nextPath, -1);
			}
			
			// Move the next key file in the list one
			// slot UP in the nest of collision files.
			curFile.renameTo(new File(keyDir, offsetName(nextPath, -1)));
			
			// Move the next value file in the list one
			// slot UP in the nest of collision files.
			(new File(valueDir, nextPath)).renameTo(new File(valueDir, offsetName(nextPath, -1)));
		}
	}
	
	/**
     * Returns the value of the first entry stored under the key and makes
     * it the current entry.
     */
	public V get(K key) throws IOException
	{
		return super.find(key, false);
	}

	/**
	 * Place an item in the collection. This put is guaranteed NOT to replace
	 * another object with the same key.
	 */
	public V put(K key, V value) throws IOException
	{
		super.store(key, value, false);
		return null;
	}

	/**
	 * Returns the key of the current entry, or null if there is none.
	 */
	public K headKey() throws IOException {
		if (currentName == null)
			return null;
		
		File keyFile = new File(keyDir, currentName);
		return (K)readValue(keyFile);
	}

	
}
