/*
 * Keeps CachedFile entries in two fixed arrays of slots and hands back the slot index as the
 * entry's handle, or a negative code: -3 when no file path could be resolved, -2 when the cache is
 * disabled or the array is full. storeFirst resolves a path with localFile or fileFor, deletes any
 * file already there, runs cleanup on the first array and then takes a slot with addToFirst. store
 * resolves its path with resolveFile, runs cleanup on the second array, opens the file on the
 * entry and takes a slot with addToSecond. All three path methods use the FileResolver given to
 * setStorage, or built-in defaults when none is set. The getters and touch methods write the
 * timestamps that cleanup reads to expire entries.
 */
package com.velronia.cache;

import com.velronia.util.AppContext;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.io.File;

import unnamed.StringDecoder;

public class FileCache {
	private static final String EMPTY = "";
	/**
	 * Filled by storeFirst; an index returned from there is the handle later passed to
	 * getFirstEntry and touch, which take a short, so the array is sized to Short.MAX_VALUE.
	 */
	CachedFile[] firstSlots;
	CachedFile[] secondSlots;
	/**
	 * While null, resolveFile, fileFor and localFile fall back to their default paths instead of
	 * asking a resolver.
	 */
	FileResolver storage;

	/**
	 * Each slot array has its own lock, so inserts into one array never wait on inserts into the
	 * other; new String yields a distinct object for each lock.
	 */
	private final String firstLock = new String(StringDecoder.decode(""));
	private final String secondLock = new String(StringDecoder.decode(""));


	/**
	 * Created on the first getInstance call; the constructor is public, so instances made with new
	 * do not share slots with this one.
	 */
	private static FileCache instance = null;
	private boolean enabled = true;


	public FileCache() {
		// Each array holds 32767 slots, so valid indices run from 0 to 32766.
		firstSlots = new CachedFile[Short.MAX_VALUE];
		secondSlots = new CachedFile[Short.MAX_VALUE];
	}


	public static FileCache getInstance () {
		if (instance == null) instance = new FileCache();
		return instance;
	}


	@Override
	public String toString () {
		StringBuffer sb = new StringBuffer();
		// The summary reports how many slots are occupied in each array, counted by scanning for
		// non-null entries.
		int count1 = 0;
		for (CachedFile f : firstSlots) {
			if (f != null) count1++;
		}
		int count2 = 0;
		for (CachedFile f : secondSlots) {
			if (f != null) count2++;
		}
		sb.append(StringDecoder.decode("")).append(count1)
		.append(StringDecoder.decode("")).append(count2);
		return sb.toString();
	}


	public void setStorage(FileResolver s) {
		storage = s;
	}

	
	/**
	 * Enables or disables the cache.
	 */
	public void setEnabled( boolean onOrOff) {
		this.enabled = onOrOff;
	}

	
	public boolean isEnabled () {
		return enabled;
	}

	
	/*****  Store First *****/ 
	
	public int storeFirst( CachedFile f) {
		// An entry with both group and key set gets a name-based path; otherwise its path comes
		// from its page index and revision.
		File localFile;
		if (f.group != null && f.key != null) {
			localFile = localFile(f.group, f.key, f.suffix);
		} else {
			localFile = fileFor(f.pageIndex, f.revision, f.suffix);
		}

		if (localFile == null) {
			if (PerfLog.isDebugEnabled (EMPTY)) {
				if (f.group != null && f.key != null) {
					PerfLog.log3(PerfLog.DEBUG, EMPTY, 
							new StringBuilder(StringDecoder.decode("")).append(f.group)
							.append(StringDecoder.decode("")).append(f.suffix).toString());				
				} else {
					PerfLog.log3(PerfLog.DEBUG, EMPTY, 
							new StringBuilder(StringDecoder.decode("")).append(f.pageIndex)
							.append(StringDecoder.decode("")).append(f.revision).toString());				
				}
			}
			// With no resolvable path nothing is added and no cleanup runs.
			return -3;						
		}

		if (localFile.exists()) {
			PerfLog.log3( PerfLog.INFO, this, 
					new StringBuilder(StringDecoder.decode("")).append(localFile.getAbsolutePath()).toString());
			localFile.delete();
		}

		// drop expired entries first
		int i = cleanup (true);
        if (i > 0) PerfLog.log3( PerfLog.INFO, this,
        		new StringBuilder().append(i).append(StringDecoder.decode("")).toString());

		i = addToFirst(f);
		PerfLog.log3( PerfLog.INFO, this, 
				new StringBuilder(StringDecoder.decode("")).append(localFile.getName()).append(StringDecoder.decode("")).append(i).toString());
		return i;
	}

	
	private int addToFirst( CachedFile f) {
		// A disabled cache reports -2, the same code as a full array, so callers cannot tell the
		// two apart.
		if (!enabled) return -2;
 
		synchronized (firstLock) {
			// The scan takes the lowest free slot under firstLock; for example, with slots 0 and 1
			// taken and 2 empty, the entry goes into slot 2.
			for (int index = 0; index < firstSlots.length; index++) {
				if (firstSlots [index] == null) {
					firstSlots [index] = f;
					if (PerfLog.isDebugEnabled (EMPTY)) 
						PerfLog.log3( PerfLog.DEBUG, EMPTY, 
							new StringBuilder(StringDecoder.decode("")).append(index).append(StringDecoder.decode("")).toString());
					return index;
				}
			} 
			return -2;
		}
	}

	
	/*****  Store Second *****/ 

	public int store(CachedFile f) {
		// Without a storage resolver, resolveFile calls group.equals, so group must be non-null
		// here in that mode.
		File localFile = resolveFile(f.group, f.key, f.suffix);
		if (localFile == null) {
			PerfLog.log3(PerfLog.WARN, this, 
					new StringBuilder(StringDecoder.decode("")).append(f.group).append(StringDecoder.decode("")).append(f.suffix).toString());			
			return -3;						
		}

		int i;
		// A missing file is only logged; the entry is still opened and added.
		if (!localFile.exists()) {
			PerfLog.log3(PerfLog.ERROR, this, 
					new StringBuilder(StringDecoder.decode("")).append(f.suffix).toString());
		}

		// drop expired entries first
		i = cleanup (false);
        if (i > 0) PerfLog.log3(PerfLog.INFO, this, 
        		new StringBuilder().append(i).append(StringDecoder.decode("")).toString());

		// The file is opened on the entry before a slot is sought, so it stays open even when
		// addToSecond then returns -2.
		f.openFile(localFile);
		i = addToSecond(f);
		PerfLog.log3(PerfLog.INFO, this, 
				new StringBuilder(StringDecoder.decode("")).append(localFile.getName()).append(StringDecoder.decode("")).append(i).toString());
		return i;
	}


	int addToSecond(CachedFile f) {
		if (!enabled) return -2;

		// Holding secondLock across the scan and the assignment means two concurrent callers never
		// receive the same index, which FileCacheConcurrencyTest relies on.
		synchronized (secondLock) {
			for (int i = 0; i < secondSlots.length; i++) {
				if (secondSlots [i] == null) {
					if (PerfLog.isDebugEnabled (EMPTY)) 
						PerfLog.log3(PerfLog.DEBUG, EMPTY, 
								new StringBuilder(StringDecoder.decode("")).append(i).append(StringDecoder.decode("")).toString());
					secondSlots [i] = f;
					return i;
				}
			} 
			return -2;
		}
	}



	public File resolveFile(String group, String fileName, String label) {
		if (this.storage == null) {
			// when storage is not set, we will use the default behavior...
			if ( group.equals ( StringDecoder.decode(""))) {
				return null;
			}
			// The system property's value, or its decoded default, becomes the child name under a
			// fixed decoded parent path.
			String root = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			return new File(StringDecoder.decode(""), root);
		}

		return storage.findFile(group, fileName, label);
	}


	/**
	 * Returns the File for the given group, index and label. Without a resolver the file
	 * is created in the application root directory and deleted on exit.
	 * <p>
	 * Before the reference is returned to the caller, all missing directories in the 
	 * file path are created.
	 */
	public File fileFor(int group, long index, String label) {
		// The default path sits in the application root directory and is named from the group and
		// index; its absolute path is recorded in a system property, and the file is removed when
		// the JVM exits.
		if (this.storage == null) {
			// when storage is not set, we will use the default behavior...
			File f = new File(AppContext.getInstance().getRootDirectory(), StringDecoder.decode("") + group + "" 
					+ index + StringDecoder.decode(""));

			System.setProperty(StringDecoder.decode(""), f.getAbsolutePath());
			f.deleteOnExit();
			return f;
		}

		File f;
		// The resolver's makeFile may return null, which reaches storeFirst and becomes -3;
		// otherwise any missing parent directories are created first.
		if ((f = storage.makeFile(group, index, label)) != null) {
			if (f.getParentFile() != null && f.getParentFile().exists() == false) {
				PerfLog.log3(PerfLog.INFO, this, 
						new StringBuilder(StringDecoder.decode("")).append(f.getAbsolutePath()).toString());
				f.getParentFile().mkdirs();
			}
		}
		return f;
	}


	/**
	 * Mirrors fileFor for name-based entries, but asks the resolver's resolveFile, not the
	 * findFile that the public resolveFile uses.
	 */
	public File localFile(String group, String fileName, String label) {
		if (this.storage == null) {
			// when storage is not set, we will use the default behavior...
			File f = new File(AppContext.getInstance().getRootDirectory(), StringDecoder.decode("") + group + "" + fileName
					+ StringDecoder.decode(""));
			System.setProperty(StringDecoder.decode(""), f.getAbsolutePath());
			f.deleteOnExit();
			return f;
		}

		File f;
		if ((f = storage.resolveFile(group, fileName, label)) != null) {
			if (f.getParentFile() != null && f.getParentFile().exists() == false) {
				PerfLog.log3(PerfLog.INFO, this, 
						new StringBuilder(StringDecoder.decode("")).append(f.getAbsolutePath()).toString());
				f.getParentFile().mkdirs();
			}
		}
		return f;

	}

	/**
	 * Called as necessary to remove contents of the cache. Override if needed.
	 */
	protected int cleanup ( boolean inMemory) {
		// Expiry has two phases. Offset holds the last access time and spare the time an entry was
		// marked. An unmarked entry unused for over an hour gets marked now. A marked entry whose
		// mark is older than s minutes is removed, where s comes from a system property and
		// defaults to 30. For example, an entry last read two hours ago is marked on one call and
		// dropped on the first call at least 30 minutes later. Because touch also sets spare, a
		// touched entry is removed s minutes after its touch.
		CachedFile[] arr = (inMemory) ? firstSlots : secondSlots;
		int s = FileUtils2.parseIntOrDefault(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 30);
		long breachTime = System.currentTimeMillis() - 60000L * s;
		int count = 0;
		for (int index = 0; index < arr.length; index ++) {
			if (arr[index] != null && arr[index].offset < System.currentTimeMillis() - (1000 * 60 * 60) && arr[index].spare == 0) {
				// Entries not used for an hour are marked; they are removed once the mark is older than breachTime
				arr[index].spare = System.currentTimeMillis();
				PerfLog.log3(PerfLog.DEBUG, EMPTY,
						new StringBuilder(StringDecoder.decode("")).append(arr[index].suffix).toString());
			}
			if (arr[index] != null && arr[index].spare > 0 && arr[index].spare < breachTime) {
				count ++;
				arr [index] = null;
			}
		}
		return count;
	}


	public CachedFile getSecondEntry(short index) {
		// A negative handle, such as a store failure code, yields null; a hit refreshes offset,
		// which postpones marking by cleanup.
		if (index < 0 ) {
			return null;
		} else {
			CachedFile f = secondSlots[index];
			if (f != null) f.offset = System.currentTimeMillis();
			return f;
		}
	}


	public CachedFile getFirstEntry(short index) {
		if (index < 0 ) {
			return null;
		} else {
			CachedFile f = firstSlots[index];
			if (f != null) f.offset = System.currentTimeMillis();
			return f;
		}
	}


	/**
	 * Sets the entry's mark time, which cleanup later uses as its removal clock; an empty or
	 * out-of-range slot throws, and that is caught and logged rather than passed on.
	 */
	public void touch(short index) {
		try {
			firstSlots[index].spare = System.currentTimeMillis();
		} catch (Exception e) {
			PerfLog.log3( PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}


	public void touchSecond(short index) {
		try {
			secondSlots[index].spare = System.currentTimeMillis();
		} catch (Exception e) {
			PerfLog.log3( PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}



}
