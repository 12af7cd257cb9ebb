/*
 * Keeps a lazily created singleton map from lower-cased account IDs to TimePair-style entries (a
 * last time plus flags), loaded from an XML file in the data directory. The constructor loads the
 * map and registers the store with the TaskScheduler, whose execute callback writes the whole map
 * back to the same file. A special creation key holds the system creation time, which
 * getCreationTime reads through getLastTime. touch, setFlag and isFlagSet read and rewrite single
 * entries.
 */
package com.velronia.wefmanager.catalog;

import com.velronia.util.BitOps;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.tasks.Task;
import com.velronia.tasks.TaskScheduler;
import com.velronia.lookup.XmlBuilder;
import com.velronia.lookup.XmlDocument;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import unnamed.StringDecoder;

/** Stores the last access time and the flags of each user account. */
public class UserFlagsStore implements Task
{
	private static UserFlagsStore instance = null;

	private static final String usersTag = "Users";
	private static final String flagsTag = "Flags";
	private static final String dataName = "UserFlagsData";
	
	private static final String creationAccountKey = "__synaMan_CreationUserAccount"; 
	
	/**
	 * Values are TimePair strings; an entry holding only a time parses with flags 0.
	 */
	Map<String, String> entries;
	
	private UserFlagsStore()
	{
		super();
		
		// Loading runs before registration, so entries is set before the scheduler can call
		// execute.
		load();
		
		TaskScheduler.getInstance().addTask(this);
	}
	
	/** Last recorded access time of the account, or 0 if there is none. */
	public long getLastTime(String accountId)
	{
		// The creation key is looked up as written; every other ID is lower-cased so it matches
		// the keys that touch and setFlag store.
		if (! accountId.equals(creationAccountKey))
		{
			accountId = accountId.toLowerCase();
		}
		String list = entries.get(accountId);
		if (list == null)
		{
			return 0;
		}
		else
		{
			return new TimePair(list).lastTime;
		}
	}
	
	// ############################################################# Task interface implementation
	@Override
	public void execute(boolean added) { save(); }
	@Override
	public String getName3() { return StringDecoder.decode(""); }
	
	
	// #############################################################
	public static UserFlagsStore getInstance()
	{
		if (instance == null)
		{
			instance = new UserFlagsStore();
		}
		return instance;
	}
	
	private void load()
	{
		entries = new Hashtable<String, String>();
		try
		{
			File f = getStorageFile();
				
			// A missing file starts a map whose only entry is the creation key, stamped with the
			// current time.
			if (!f.exists()) 
			{ 
				entries.put(creationAccountKey, "" + System.currentTimeMillis());
				return;
			}
			FileInputStream fis = new FileInputStream(f);
			XmlDocument doc		= new XmlDocument(fis);

			entries	= doc.getChildTextMap(usersTag, flagsTag);
			
			// A missing or non-numeric creation entry is replaced by the current time, so
			// getCreationTime returns a real time.
			if (entries.get(creationAccountKey) == null || !FileUtils2.isNumeric(entries.get(creationAccountKey)))
			{
				entries.put(creationAccountKey, "" + System.currentTimeMillis());
			}
		}
		catch (IOException ex)
		{
			// On a read error the map stays empty, so getCreationTime returns 0.
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + ex.getMessage());
		}
	}
	
	/**
	 * Null or blank IDs are ignored. A new account starts with the current time and flags 0 before
	 * its bits are set or cleared; for example, flags 5 with flag 4 turned off give 1.
	 */
	public void setFlag(String accountId, long flag, boolean on)
	{		
		if (accountId == null || accountId.trim().length() == 0)
		{
			return;
		}
		accountId = accountId.toLowerCase();
		
		String timeAndFlag = entries.get(accountId);
		if (timeAndFlag == null)
		{
			timeAndFlag = "" + System.currentTimeMillis();
		}
		TimePair tp = new TimePair(timeAndFlag);
		if (on)
		{
			tp.flags = BitOps.setLongBits(tp.flags, flag);
		}
		else
		{
			tp.flags = BitOps.clearLongBits(tp.flags, flag);
		}
		entries.put(accountId, tp.toString());
	}
	
	/**
	 * Unknown accounts report false; accountId must be non-null since it is lower-cased first.
	 */
	public boolean isFlagSet(String accountId, long flag)
	{
		String timeAndFlag = entries.get(accountId.toLowerCase());
		if (timeAndFlag == null)
		{
			return false;
		}
		TimePair tp = new TimePair(timeAndFlag);
		return BitOps.hasLongBits(tp.flags, flag);		
	}
	
	/** Update the last access time for the account ID.
	 * 
	 * @param accountId
	 */
	public void touch(String accountId)
	{
		// A first touch stores only the time, which TimePair later reads with flags 0; later
		// touches keep the flags and replace only the time.
		if (accountId == null) return;
		accountId = accountId.toLowerCase();
		String timeAndFlag = entries.get(accountId);
		if (timeAndFlag == null)
		{
			entries.put(accountId, "" + System.currentTimeMillis());
			return;
		}
		TimePair tp = new TimePair(timeAndFlag);
		tp.lastTime = System.currentTimeMillis();
		entries.put(accountId.toLowerCase(), tp.toString());
	}

	private File getStorageFile()
	{
		return new File(AppConfig.getInstance().getDataDir(), StringDecoder.decode(""));
	}
	
	/** Return the creation time for the system. */
	public long getCreationTime() { return getLastTime(creationAccountKey);}

	/**
	 * Writes every entry under the users and flags tags to the same file that load reads.
	 */
	private void save()
	{
		XmlBuilder builder = new XmlBuilder(dataName);
		builder.addMapElements(usersTag, flagsTag, entries);
		
		builder.saveTo(getStorageFile());		
	}
}
