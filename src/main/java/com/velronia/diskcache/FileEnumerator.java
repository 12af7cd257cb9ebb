package com.velronia.diskcache;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

class FileEnumerator<E> implements Enumeration<E>
{
	int mode;
	final DiskCache cache;
	int[] indexes;
	File[][] levelFiles;
	
	/**
	 * This performs a depth-ordered recursive walk down the tree until a non-
	 * directory object is found. At each level, the indexes table is used to keep
	 * track of the current position in the level. A null return means that the
	 * level is used up; the higher level then moves on to its next entry.
	 * With peek set, the position of the found file is not advanced.
	 */
	private File nextFile(File dir, int level, boolean peek) throws IOException
	{
		if (indexes[level] == DiskCache.EXHAUSTED)
		{
			// Load the listing for this level
			levelFiles[level] = dir.listFiles();
			indexes[level] = 0;
		}
		
		// Check if we've exhausted files in this
		// particular level. If so, return control to 
		// the higher level iteration.
		if (indexes[level] == levelFiles[level].length)
		{
			indexes[level] = DiskCache.EXHAUSTED;
			return null;
		}
		
		File file = levelFiles[level][indexes[level]];
		
		if (file.isDirectory())
		{
			// Try to work the next directory at this level
			while (true)
			{
				// Recurse into the directory; stop at the first file found
				if ((file = nextFile(file, level + 1, peek)) != null)
				{
					break;
				}
				
				// We're done in that directory...
				indexes[level]++;
				
				// did we use up the current level?
				if (indexes[level] == levelFiles[level].length)
				{
					indexes[level] = DiskCache.EXHAUSTED;
					return null;
				}
				
				// Point to the next directory in this level
				file = levelFiles[level][indexes[level]];
			}
		}
		else if (!peek)
		{
			// Got a non-directory. Bump up the
			// index to the next name.
			indexes[level]++;
		}
		
		return file;
	}
	
	public boolean hasMoreElements()
	{
		try
		{
			return nextFile((mode==DiskCache.MODE_PRUNE?cache.keyDir:cache.valueDir),0,true)!=null;
		}
		catch (IOException ioe)
		{
			return false;
		}
	}
	
	FileEnumerator(DiskCache cache, int mode)
	{
		this.cache = cache;
		this.levelFiles = new File[DiskCache.BUCKET_LEVELS][];
		this.indexes = new int[DiskCache.BUCKET_LEVELS];
		this.mode = mode;
		for (int i = 0, len=DiskCache.BUCKET_LEVELS;i<len;i++)
			indexes[i]=DiskCache.EXHAUSTED;
		
		cache.init();
	}
	
	public E nextElement()
	{
		try
		{
			File objFile = nextFile((mode==DiskCache.MODE_PRUNE?cache.keyDir:cache.valueDir),0,false);
			return (objFile==null?null:(E)cache.readValue(objFile));
		}
		catch (IOException ioe)
		{
			return null;
		}
	}
}
