/*
 * Models a tracked folder item: name, label, root path, a timestamp string, a measured size and
 * scan time, and four boolean switches. The timestamp is parsed by FileUtils2.parseTimestamp and
 * acts as the limit for size in needsRefresh, hasValidTimestamp and scheduleScan. scheduleScan
 * marks a scan as running with lastScanTime -1, then measures the root path on a new thread or
 * inline. serialize writes timestamp, size and scan time, and loadFromString reads three
 * '|'-separated fields. equals goes by the effective label, compareTo by name ignoring case.
 */
package com.velronia.wefmanager.catalog;

import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.wefmanager.branding.DisplayOptions;
import com.velronia.wefmanager.branding.LicenseLimits;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class TrackedItem implements Comparable<TrackedItem>
{
	private String	name,
					label,
					rootPath,
					timestamp;
	/**
	 * lastScanTime -1 marks a measurement in progress; serialize and loadFromString both turn it
	 * into 0.
	 */
	private long	lastScanTime,
					createdTime;					// Creation time
	private long	size = -1;						// -1 while unknown
	/**
	 * In buildFlags, enabled feeds flag 1 and included feeds the six other flag bits.
	 */
	private boolean	included,
					enabled,
					watched,
					active;
	// Items
	private List<DisplayOptions> children = new ArrayList<>();
	
	public long getCreatedTime() { return createdTime; }

	public void setLastScanTime(long lastScanTime) 
	{
		this.lastScanTime = lastScanTime;
	}
	public boolean isActive() { return active; }
	/** The item is published under its name; enabled items are the shareable ones (flag 1, "shared", of their entries) */
	public String getMountingPoint() { return getName(); }
	public boolean isShareable() { return isEnabled(); }
	public String getFolderPath() { return getRootPath(); }
	public String getRelativePath(File f) { return relativePath(f); }
	/**
	 * Over quota is the same test as needsRefresh: the measured size above the limit parsed from
	 * the timestamp.
	 */
	public boolean isOverQuota() { return needsRefresh(); }
	public void setChecked(boolean checked) { setIncluded(checked); }
	/** Has the size of the item measured again */
	public void setRefreshNeeded(boolean refresh) { if (refresh) scheduleScan(true); }
	public void setActive(boolean active) { this.active = active; }
	public String getRootPath() { return rootPath; }
	public String getName() { return name; }
	/**
	 * URL-encodes the effective label, which also fills label from name when it was null; if
	 * encoding throws, the unencoded label is returned.
	 */
	public String getEncodedName() 
	{
		String label = getEffectiveLabel();
		String encoded = label;
		try {
			encoded = URLEncoder.encode(label, "");
		} catch (UnsupportedEncodingException e) {
			// Keep the unencoded label
		}
		return encoded;
	}
	public boolean isIncluded() { return included; }
	/**
	 * The raw label is passed to the ItemRegistry lookup, not getEffectiveLabel.
	 */
	public int getIndex() 
	{
		ItemRegistry sr = ItemRegistry.getInstance();
		return sr.indexOf(label);	
	}
	/**
	 * Returns true only when the license level is at least 3, the timestamp parses to a positive
	 * value and the size is above it. For example, a limit of 1000 with size 1500 gives true,
	 * while an unknown size of -1 never exceeds a positive limit.
	 */
	public boolean needsRefresh() 
	{
		if (LicenseLimits.getInstance().getLicenseLevel() < 3)
		{
			return false;
		}
		if (timestamp == null || timestamp.isEmpty())
		{
			return false;
		}

		long sizeLimit = FileUtils2.parseTimestamp(timestamp);
		if (sizeLimit <= 0) return false;
		if (size > sizeLimit) { return true; }
		return false;
	}

	public String getLabel() { return label; }
	public boolean isEnabled() { return enabled; }
	
	// ######################################################################################	Constructors and Initializers
	
	public TrackedItem(String name, String rootPath, boolean enabled,  boolean included, boolean watched, boolean active)
	{
		this.name = name;
		this.rootPath = rootPath;
		this.enabled = enabled;
		this.included = included;
		this.watched = watched;
		this.active = active;

		// Only this constructor stamps the creation time; the no-argument one leaves it 0 until
		// setCreatedTime is called.
		createdTime = System.currentTimeMillis();
	}
	
	public TrackedItem()
	{
		enabled = false;
		included = false;
	}
	
	/**
	 * Returns early when there is no timestamp, when it fails to parse (-1, logged), or when
	 * lastScanTime is already -1. Setting -1 before the Runnable runs makes a call made while a
	 * measurement is pending return early. measureSize replaces the -1 with its finish time only
	 * when the root path exists.
	 */
	public void scheduleScan(boolean startThread)
	{
		if (timestamp == null || timestamp.isEmpty())
		{
			return;
		}
		long sizeLimit = FileUtils2.parseTimestamp(timestamp);
		if (sizeLimit == -1)
		{
			PerfLog.log3(PerfLog.ERROR, 	this, StringDecoder.decode("")	+
										timestamp + StringDecoder.decode(""));
			
			PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.decode("") + label + 
										StringDecoder.decode("") + timestamp);
			return;
		}
		if (lastScanTime == -1)
		{
			PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.decode(""));
			return;
		}
		
		lastScanTime = -1;
		Runnable r = new Runnable()
		{
			@Override
			public void run() { measureSize(); };
		};
		if (startThread)
		{
			new Thread(r).start();
		}
		else
		{
			r.run();
		}
	}

	public List<DisplayOptions> getChildren() { return children; }
	
	@Override
	public boolean equals(Object o) 
	{
		if (o instanceof TrackedItem)
		{
			// Equality compares effective labels, which may fill label from name as a side effect,
			// while compareTo orders by name.
			return getEffectiveLabel().equals(((TrackedItem)o).getEffectiveLabel());
		}
		return false;
	}

	public void setIncluded(boolean included) 
	{
		this.included = included;
		
	}

	public boolean isWatched() 
	{
		return watched;
	}

	public String relativePath(File f) 
	{
		// Cuts the root path's length off the front of the absolute path, so f must lie under
		// rootPath; for root /data and file /data/a/b.txt the result is /a/b.txt.
		return f.getAbsolutePath().substring(rootPath.length());
	}

	/**
	 * The first time label is null, falls back to name and stores it in label.
	 */
	public String getEffectiveLabel() 
	{
		if (label == null) 
		{
			label = name;
			return name;
		}
		return label;
	}

	public void setLabel(String value) {
		label = value;
	}

	/**
	 * Size and scan time change only when the root path exists; otherwise size keeps its old value
	 * and lastScanTime stays -1 from scheduleScan.
	 */
	private void measureSize() 
	{
		PerfLog.log3(PerfLog.DEBUG, 				"", 	StringDecoder.decode("")	+
																					label + StringDecoder.decode("") + size);
		long t1 = System.currentTimeMillis();
		File f = new File(rootPath);
		if (f.exists())
		{
			PerfLog.log3(PerfLog.INFO, 			this, StringDecoder.decode(""));
			this.size = FileUtils2.computeSize(f);
			this.lastScanTime = System.currentTimeMillis();
		}
		long t2 = System.currentTimeMillis();
		PerfLog.log3(PerfLog.DEBUG, 			"", 	StringDecoder.decode("")	+
																					FileUtils2.formatElapsed(t2-t1) + 	StringDecoder.decode("")	+
																					this.size);
	}
	public void setWatched(boolean watched) 
	{
		this.watched = watched;
	}

	public void setSize(long size) { this.size = size; }
	/**
	 * Uses the StatusFlags bit values. enabled gives 1, and included gives 126 (2, 4, 8, 16, 32,
	 * 64), so both together give 127.
	 */
	public int buildFlags() 
	{
		int newFlags = 0;
		
		if (enabled)
		{
			newFlags = newFlags | 1;
		}
		if (included)
		{
			newFlags |= 0x10;
			newFlags |= 4;
			newFlags |= 0x20; 
			newFlags |= 8;
			newFlags |= 2;
			newFlags |= 0x40;

		}
		return newFlags;
	}

	public long getLastScanTime() { return lastScanTime; }
	/**
	 * Recursive follows included, since only that switch sets 0x10.
	 */
	public boolean isRecursive() { return (buildFlags() & 0x10) != 0; }

	public void setCreatedTime(long createdTime) 
	{
		this.createdTime = createdTime;
	}
	
	/**
	 * Picks a text by case: no timestamp, a timestamp with unknown size (-1), or the formatted
	 * size with the timestamp; only the non-folder branch adds a separate case for needsRefresh.
	 */
	public String describe(boolean isFolder)
	{
		if (isFolder)
		{
			if (timestamp == null ||  timestamp.isEmpty())
			{
				return StringDecoder.decode(""); 
			}
			else if (size == -1)
			{
				return StringDecoder.decode("") + timestamp;
			}
			else
			{
				return StringDecoder.decode("") + FileUtils2.formatSize(size) + "" + timestamp;
			}
		}
		else if (timestamp == null ||  timestamp.isEmpty())
		{
			return StringDecoder.decode(""); 
		}
		else if (size == -1)
		{
			return StringDecoder.decode("") + timestamp;
		}
		else if (needsRefresh())
		{
			return StringDecoder.decode("") + FileUtils2.formatSize(size) + "" + timestamp + StringDecoder.decode("");
		}
		else
		{
			return FileUtils2.formatSize(size) + "" + timestamp;
		}
			
	}
	public String getTimestamp() 
	{
		return timestamp;
	}
	
	/**
	 * An item without a timestamp serializes to an empty string, and a scan time of -1 is written
	 * as 0.
	 */
	public String serialize()
	{
		if (timestamp == null || timestamp.isEmpty())
		{
			return "";
		}
		long lastScanTime = this.lastScanTime;
		if (lastScanTime == -1)
			lastScanTime = 0;
		return timestamp + StringDecoder.decode("") + size + StringDecoder.decode("") + lastScanTime;
	}
	
	// #######################################	Folder health methods
	public long getSize() { return size; }
	public boolean hasValidTimestamp() 
	{
		if (timestamp == null || timestamp.isEmpty())
		{
			return false;
		}
		
		long t = FileUtils2.parseTimestamp(timestamp);
		if (t <= 0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Expects exactly three '|'-separated tokens: the timestamp, the size (default -1) and the
	 * scan time (default 0, with -1 also becoming 0). Blank data resets all three; malformed data
	 * resets them and logs a warning.
	 */
	public void loadFromString(String data) 
	{
		if (data == null || data.trim().isEmpty())
		{
			timestamp 		= null;
			this.size		=-1;
			this.lastScanTime = 0;
			return;
		}
		ArgumentTokenizer tk = new ArgumentTokenizer(data, '|', false);
		if (tk.countTokens() == 3)
		{
			this.timestamp	= tk.getToken(0);
			this.size		= FileUtils2.parseLongOrDefault(tk.getToken(1), -1);
			this.lastScanTime = FileUtils2.parseLongOrDefault(tk.getToken(2), 0);
			if (lastScanTime == -1) { lastScanTime = 0; }
		}
		else
		{
			PerfLog.log3(PerfLog.WARN, 	this,  StringDecoder.decode(""));
			timestamp 		= null;
			this.size		=-1;
			this.lastScanTime = 0;
		}
	}

	public void setEnabled(boolean enabled) { this.enabled = enabled; }

	public void setName(String name) {	this.name = name;
	}

	public void setTimestamp(String timestamp) 
	{
		this.timestamp = timestamp;
	}	
	
	// #############################################################	Static utilities
	public static String extractSuffix(String label) 
	{
		// Null gives null, and a label without a dollar sign gives an empty string. Otherwise the
		// text after the first dollar sign is returned, minus its first character when one of the
		// two prefix checks matches.
		if (label == null) { return null; }
		int i = label.indexOf('$');
		if (i < 0)
		{
			return "";
		}
		String suffix = label.substring(i+1);
		if (suffix.startsWith("") || suffix.startsWith(StringDecoder.decode("")))
		{
			suffix = suffix.substring(1);
		}
		return suffix;
	}

	/** Strip an optional suffix from an item name. Return the same name, if no suffix was found */
	public static String stripSuffix(String name) 
	{
		// Only the first dollar sign counts, so for a$b$c the result is a.
		if (name == null) { return null; }
		int i = name.indexOf('$');
		if (i < 0)
		{
			return name;
		}
		return name.substring(0, i);
	}

	public void setRootPath(String rootPath) {this.rootPath = rootPath; }

	@Override
	public int compareTo(TrackedItem o) 
	{
		// A null argument compares as equal rather than throwing.
		if (o == null) { return 0; }
		return name.compareToIgnoreCase(o.name);
	}
}
