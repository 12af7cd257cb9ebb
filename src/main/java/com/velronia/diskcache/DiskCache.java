package com.velronia.diskcache;

import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;

public class DiskCache<K,V>
{
	static final int EXHAUSTED=-1;
	
	private static final int MODE_CLEAR = 0;
	private static final int MODE_REMOVE = 1;
	private static final int MODE_COUNT = 2;
	
	private static final DecimalFormat HASH_FORMAT = new DecimalFormat(unnamed.A.F(""));
	static final int MODE_CLOSE = 1;

	// Modulus applied to the non-negative hash code of a key
	private static final int HASH_MODULUS = 1000000001;
	
	// Depth of the key and value trees, counting the file level
	static final int BUCKET_LEVELS = 4;
	
	// This is the base dir where the over all cache data
	// will reside
	protected File baseDir;
	
	// This is the dir where key directories will reside
	protected File keyDir;
	
	// This is the dir where value dirs,data will reside
	protected File valueDir;
	
	// This holds the path of the file for the current entry,
	// relative to the key and value dirs.
	protected String currentName;
	
	// This holds the key for the current entry.
	protected K currentKey;
	
	private static final String EMPTY_NAME = "";
	
	// Name of the dir that holds the key files
	private static final String KEY_DIR_NAME = "Key";
	
	private boolean initialized;
 	
	static final int MODE_PRUNE=0;
	
	public static void main(String[] args)
	{
		DiskCache<String,File> cache = new DiskCache<String,File>(new File(unnamed.A.F("")));
		File[] files = (new File(unnamed.A.F(""))).listFiles();
		try
		{
			for (int i = 0, len = files.length; i < len;i++)
				cache.put(files[i].getAbsolutePath(), files[i]);
	
			boolean matched = true;
			for (int i=0,len=files.length;i<len;i++)
				if (!cache.get(files[i].getAbsolutePath()).equals(files[i]))
				{
					System.out.println(unnamed.A.F(""));
					matched = false;
				}
			if (matched) System.out.println(unnamed.A.F(""));
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		FileUtils2.removeDirectory(unnamed.A.F(""), "");
		cache.close();
	}

	protected void writeValue(File file, Object value) throws IOException
	{
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
		oos.writeObject(value);
		oos.close();
	}
	
	/**
	 * Removes the entry for the key from the collection and returns its value,
	 * or null if there is none.
	 */
	public V take(K key) throws IOException
	{
		return remove(key, true);
	}
	
	/**
	 * Place an item in the collection.
	 */
	public V put(K key, V value) throws IOException
	{
		return store(key, value, true);
	}
	
	/**
	 * Returns the value for the key, or the value of the next entry
	 * stored under the current key when next is set. Returns null if not found.
	 */
	protected V find(K key, boolean next) throws IOException
	{
		init();
		V value=null;
		String path=null;
		
		// Get the path for the key and drill down to the expected spot.
		if (!next)
		{
			path = keyToPath(key);
			
			if (ensureBuckets(path, false))
			{
				// There is no entry
				return null;
			}
		}
		else
		{
			// If we're moving to the next entry,
			// verify that we have a current entry to work off of.
			if (currentName == null)
				return null;
			
			// Get the path for the next entry...
			path = offsetName(currentName, 1);
			
			// Use the current entry's key...
			key = currentKey;
		}
		
		File curFile=null;
		
		while (true)
		{
			curFile = new File(keyDir, path);
			if (!curFile.exists())
			{
				// There is no entry
				currentName = null;
				currentKey = null;
				return null;
			}
			
			// Get the saved key in this file
			Object storedKey = readValue(curFile);
			
			// If this key is what we're searching for.
			if (key.equals(storedKey))
			{
				// Found value. Save some
				// values and get out...
				
				// Save the name...
				currentName = path;
				
				// Save the key...
				currentKey = key;
				
				// Get the value
				File valueFile = new File(valueDir, path);
				value = (V)readValue(valueFile);
				break;
			}
			
			// File does not match key and probably is a collision
			// hash. Compute the next file name in the collision list
			// and check that one too.
			path = offsetName(path, 1);
		}
		
		return value;
	}
	
	private static boolean ensureDir(File dir)
	{
		if (!dir.exists())
		{
			dir.mkdir();
			return false;
		}
		
		return true;
	}
	
	public Enumeration<V>values()
	{
		return new FileEnumerator<V>(this, 1);
	}
	
	protected Object readValue(File file) throws IOException
	{
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
		Object value = null;
		try
		{
			value = ois.readObject();
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException(unnamed.A.F(""));
		}
		finally
		{
			ois.close();
		}
		
		return value;
	}

	protected V remove(K key, boolean removeAndGet) throws IOException
	{
		init();
		// Get the path for the key and drill down to the expected spot.
		String path = keyToPath(key);
		if (ensureBuckets(path, false))
		{
			// There is no entry
			return null;
		}
		
		Object value = null;
		File curFile = null;
		while (true)
		{
			curFile = new File(keyDir, path);
			if (!curFile.exists())
			{
				// There is no entry
				return null;
			}
			
			value = readValue(curFile);
			
			// If this value is what we're searching for.
			if (key.equals(value))
			{
				// Found value. Remove this key and value, then
				// shift each following collision entry down one slot.
				File valueFile = new File(valueDir, path);
				value = readValue(valueFile);
				
				// Delete the key
				curFile.delete();
				
				// Delete the value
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
					if (!curFile.exists()) break;
					
					// Move the next key file in the list one
					// slot UP in the nest of collision files.
					curFile.renameTo(new File(keyDir, offsetName(nextPath, -1)));
					
					// Move the next value file in the list one
					// slot UP in the nest of collision files.
					(new File(valueDir, nextPath)).renameTo(new File(valueDir, offsetName(nextPath, -1)));
				}

				// When only removing, check the freed slot again: it now holds
				// the next collision entry, which may have the same key.
				if (removeAndGet)
					return (V)value;
				continue;
			}
			
			// File does not match key. Compute the next file
			// name in the collision list and check that one too.
			path = offsetName(path, 1);
		}
	}
	
    /**
     * Returns the path with the collision counter in its name moved
     * forward or backward by offset.
     */
    protected String offsetName(String path, int offset)
    {
        int lastSeparator = path.lastIndexOf(File.separatorChar);
       
        // Get the piece of the path before the name
        // (ie, dir0/dir1/dir2). The name is the collision
        // counter followed by three hash digits.
        String preamble = path.substring(0, lastSeparator + 1);
        
        // Get the collision counter
        int len = path.length();
        int collision = 3;
        String name = path.substring(lastSeparator + 1, len - collision);
        
        // Offset the counter, using the specified count
        int iName = Integer.parseInt(name) + offset;
        
        return preamble + iName + path.substring(len - collision);
    }
    
    /**
     * Returns true if the specified key exists in the collection, false otherwise.
     */
	public boolean containsKey(K key) throws IOException
	{
		if (get(key) == null) return false;
		return true;
	}
    
    /**
     * Returns the value for the key, or null if not found.
     */
	public V get(K key) throws IOException
	{
		return find(key, false);
	}
	
	/**
	 * Place an item in the collection. If replace is set and an object
	 * with a matching key already exists, then its value is replaced
	 * and the old value returned.
	 */
	protected V store(K key, V value, boolean replace) throws IOException
	{
		init();
		// Reject null values
		if (value == null) throw new NullPointerException();
		
		
		//
		// Get the bucket chain for this entry
		//
		String path = keyToPath(key);
		
		// Ensure that directories exist for
		// our new entry...
		ensureBuckets(path, true);
		
		// Walk the collision slots until a free one
		// or one holding the same key is found.
		V replacedValue = null;
		File file=null;
		while (true)
		{
			file = new File(keyDir, path);
			if (!file.exists())
			{
				// Not existing, just get out and save...
				break;
			}
			
			if (replace && key.equals(readValue(file)))
			{
				// Found a copy! Replace the value...
				File valueFile = new File(valueDir, path);
				replacedValue = (V)readValue(valueFile);
				writeValue(valueFile, value);
				
				// Set the key and path
				currentName = path;
				currentKey = key;
				
				// Done with replacing
				return replacedValue;
			}
			
			// Compute the next file name in the list of
			// collision pages
			path = offsetName(path, 1);
		}
	
		// No existing entry, write the key and value and we're done...
		writeValue(file, key);
		writeValue(new File(valueDir, path), value);
		currentName = path;
		currentKey = key;
		
		return null;
	}
	
	protected String keyToPath(K key)
	{
		// Build the path to this bucket
		int abshash = key.hashCode() & Integer.MAX_VALUE;
		String hashstr = HASH_FORMAT.format(abshash % HASH_MODULUS);
		StringBuffer path = new StringBuffer(13);
		path.append(hashstr.substring(7)).append(File.separator);
		path.append(hashstr.substring(5,7)).append(File.separator);
		path.append(hashstr.substring(3,5)).append(File.separator);
		path.append('0').append(hashstr.substring(0,3));
		return path.toString();
	}
	
	public Enumeration<K>keys()
	{
		return new FileEnumerator<K>(this, 0);
	}
	
	/**
	 * Returns true if this is empty, false otherwise
	 */
	public boolean isEmpty()
	{
		if (!initialized) return true;
		if (keys().hasMoreElements())
			return false;
			
		return true;
	}

	/**
	 * Returns the number of items in the collection
	 */
	public int size()
	{
		if (!initialized) return 0;
		return processTree(keyDir, MODE_COUNT);
	}
	
	/**
	 * Removes all entries from cache
	 */
	public synchronized void clear()
	{
		if (!initialized) return;
		// Delete all files under key and value...
		processTree(keyDir, MODE_CLEAR);
		processTree(valueDir, MODE_CLEAR);
	}
	
	/**
	 * This is a constructor that uses the base directory to create
	 * the directory structure.
	 */
	public DiskCache(File baseDir)
	{
		this.baseDir = baseDir;
		initialized = false;
		init();
	}

	public synchronized void close()
	{
		if (!initialized) return;
		processTree(keyDir, MODE_CLOSE);
		processTree(valueDir, MODE_CLOSE);
		baseDir.delete();
		initialized = false;
	}
	
	/**
	 * This recurses through the tree starting from the given directory and
	 * processes each entry based on the mode specified. The mode can be <br>
	 * 0 in which case each entry in the table is removed <br>
	 * 1 in which case all directories and files are removed <br>
	 * 2 in which case the number of entries is computed. This value is returned. <br>
	 */
	private int processTree(File dir, int mode)
	{
		int count = 0;
		File[] numbered = dir.listFiles();
		for (int i = 0, len = numbered.length; i < len; i++)
		{
			File file = numbered[i];
			
			if (file.isDirectory())
				count += processTree(file, mode);
			else
			{
				if (mode == MODE_COUNT)
					count++;
				else
					file.delete();
			}
		}
		
		if (mode == MODE_CLOSE)
			dir.delete();
		
		return count;
	}
	
	/**
	 * Checks that the bucket directories for the path exist.
	 * Returns true if one is missing and ensureIt is not set;
	 * with ensureIt set, missing ones are created.
	 */
	private boolean ensureBuckets(String path, boolean ensureIt)
	{
		// Make the dirs down to the value dir; the bucket
		// dirs are the path prefixes of 2, 5 and 8 chars.
		File file=null; String subdir;
		for (int i = 2; i < 9; i += 3)
		{
			subdir = path.substring(0, i);
			file = new File(keyDir, subdir);
			if (!file.exists())
			{
				if (!ensureIt)
					return true;
				
				file.mkdir();
				
				// Make the corresponding value dir
				(new File(valueDir, subdir)).mkdir();
			}
		}
		
		return false;
	}
	
	protected void init()
	{
		if (initialized) return;
		
		// Validate and create key directories
		ensureDir(baseDir);
		keyDir = new File(baseDir, KEY_DIR_NAME);
		ensureDir(keyDir);
		
		valueDir = new File(baseDir, EMPTY_NAME);
		ensureDir(valueDir);
		
		initialized = true;
	}
}
