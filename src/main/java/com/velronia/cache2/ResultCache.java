/*
 * Holds per-name CacheEntry records in one Hashtable, each with first, second and third values
 * plus a list of values, and reports them as text. A lazily created singleton registers itself
 * with TaskRegistry on construction, and touch removes that registration. The set methods create a
 * record on first use and update it afterwards, and the get methods return null for unknown names.
 * isValid, also reached through invalidate, discards every record by replacing the table.
 */
package com.velronia.cache2;

import com.velronia.util.FileUtils2;
import com.velronia.util.TaskRegistry;
import unnamed.StringDecoder;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Singleton store of {@link CacheEntry} objects keyed by name. It registers
 * itself with the {@link TaskRegistry} when created.
 */
public class ResultCache implements com.velronia.cache3.CacheEntry
{
	/**
	 * Created on the first getInstance call; later calls return the same object.
	 */
	private static ResultCache instance = null;
	private Hashtable <String, CacheEntry> entries;
	private String origin;

	/**
	 * Records where this cache was created and registers it.
	 */
	@Override
	public void store()
	{
		// origin is taken from a fresh Throwable's call stack and is what getEtag returns, so it
		// reflects where the cache was constructed.
		origin = FileUtils2.captureOrigin(new Throwable());
		TaskRegistry.getInstance().register(this);
	}

	public static ResultCache getInstance()
	{
		if ( instance == null )
		{
			instance = new ResultCache();
		}
		return instance;
	}

	private ResultCache()
	{
		// 0x3e5 is 997, the same initial capacity isValid uses when it rebuilds the table.
		entries = new Hashtable <String, CacheEntry> ( 0x3e5 );
		store();
	}

	public void setFirstValue( String entryName, String fValue )
	{
		// A missing name creates a new record holding only this value; an existing record is
		// updated in place and keeps its other values.
		CacheEntry ce = entries.get(entryName);
		if ( ce == null )
		{
			ce = new CacheEntry( entryName );
			ce.setFirst(fValue);
			entries.put( entryName, ce );
		}
		else
		{
			ce.setFirst(fValue);
		}
	}

	@Override
	public void invalidate()
	{
		// Delegates to isValid, which empties the cache; its boolean result is ignored.
		isValid();
	}
	@Override
	public String getPath()
	{
		return StringDecoder.decode("");
	}



	public List <String> getValues( String entryName )
	{
		CacheEntry ce = entries.get(entryName);
		return ( ce == null ) ? null : ce.getValues();
	}

	public void addEntry( CacheEntry ce )
	{
		// Keyed by toString, so the name-based getters find the record only under that string; a
		// record already under the same key is replaced.
		entries.put( ce.toString(), ce );
	}

	@Override
	public String getName2()
	{
		Enumeration <CacheEntry> e = entries.elements();
		int entryTotal = 0;
		int numEntries = 0;
		// Every record counts toward numEntries, but only non-null value lists add to entryTotal;
		// for example, one record with three values and one with none give 2 and 3.
		while ( e.hasMoreElements() )
		{
			CacheEntry ce = e.nextElement();
			if ( ce.getValues() != null )
			{
				entryTotal += ce.getValues().size();
			}
			numEntries++;
		}

		StringBuilder sb = new StringBuilder( StringDecoder.decode("") );
		sb.append( numEntries );
		sb.append( StringDecoder.decode("") );
		sb.append( entryTotal );
		return sb.toString();
	}

	@Override
	public boolean isCompressed() {return true;}

	public void setSecondValue(String entryName, String sValue )
	{
		CacheEntry ce = entries.get(entryName);
		if ( ce == null )
		{
			ce = new CacheEntry( entryName );
			ce.setSecond(sValue);
			entries.put( entryName, ce );
		}
		else
		{
			ce.setSecond(sValue);
		}
	}

	public String getValue(String entryName )
	{
		CacheEntry ce = entries.get(entryName);
		return ( ce == null ) ? null : ce.getFirst();
	}




	/**
	 * Builds a text report listing every entry with its values, followed by totals.
	 */
	@Override
	public String getContentType( )
	{
		StringBuffer sb = new StringBuffer( 0x8000 );
		Enumeration <CacheEntry> enm = entries.elements();
		int entryTotal = 0;
		int numEntries = 0;
		// Hashtable enumeration order is unspecified, so records do not appear in insertion order.
		while ( enm.hasMoreElements() )
		{
			CacheEntry ce = enm.nextElement();
			sb.append( ce.getName() ).append( StringDecoder.decode("") ).append( ce.getThird() ).append(FileUtils2.NEWLINE);
			sb.append( FileUtils2.pad( "", ce.getName().length(), ' ') ).append( StringDecoder.decode("") ).append( ce.getFirst() ).append(FileUtils2.NEWLINE);

			if ( ce.getValues() != null )
			{
				for ( int i = 0; i < ce.getValues().size(); i++ )
				{
					sb.append( FileUtils2.pad( "", ce.getName().length(), ' ') ).append( StringDecoder.decode("") ).append( ce.getValues().get(i).toString() ).append(FileUtils2.NEWLINE);
				}
			}
			else
			{
				// A record without a value list gets a placeholder line that takes its line break
				// from the append below, so no blank separator follows it.
				sb.append( FileUtils2.pad( "", ce.getName().length(), ' ') ).append( StringDecoder.decode("") );
			}
			sb.append(FileUtils2.NEWLINE);
			if ( ce.getValues() != null )
			{
				entryTotal += ce.getValues().size();
			}
			numEntries++;
		}
		// The closing totals are computed the same way as in getName2.
		sb.append(FileUtils2.NEWLINE).append( StringDecoder.decode("") ).append(FileUtils2.NEWLINE);
		StringBuilder sb2 = new StringBuilder( StringDecoder.decode("") );
		sb2.append( numEntries );
		sb2.append( StringDecoder.decode("") );
		sb2.append( entryTotal );
		sb.append( sb2.toString() );
		return sb.toString();
	}

	@Override
	public String getEtag()
	{
		// Returns an empty string rather than null when no origin was recorded.
		return ( origin == null ) ? "" : origin;
	}

	@Override
	public int getSize()
	{
		// Counts records, not the values inside them.
		return entries.size();
	}

	@Override
	public void touch()
	{
		// Undoes the registration made in store; the cache contents are kept.
		TaskRegistry.getInstance().unregister(this);
	}

	public void setThirdValue(String entryName, String sValue )
	{
		CacheEntry ce = entries.get(entryName);
		if ( ce == null )
		{
			ce = new CacheEntry( entryName );
			ce.setThird(sValue);
			entries.put( entryName, ce );
		}
		else
		{
			ce.setThird(sValue);
		}
	}
	public String getThirdValue(String entryName )
	{
		CacheEntry ce = entries.get(entryName);
		return ( ce == null ) ? null : ce.getThird();
	}

	@Override
	public boolean isValid()
	{
		// Reclaim memory
		entries.clear();
		// Allocate new memory
		entries = new Hashtable <String, CacheEntry> ( 997 );
		// Always returns true, after every record has been discarded.
		return true;
	}
}
