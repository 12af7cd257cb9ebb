/*
 * Wraps a database Record as an EventRecord so it can be listed and sorted by event time. The
 * constructor fills the inherited fields from the Record's getters. The text getters map the
 * description and user fields to labels through chains of equality or prefix tests; the first
 * matching branch wins, and anything unmatched reaches the final fallback.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils2;
import com.velronia.wefmanager.database.EventRecord;
import com.velronia.wefmanager.database.Record;

import unnamed.StringDecoder;

public class ListedFile extends EventRecord implements Comparable<ListedFile>
{

	/**
	 * Twenty values are assigned, one per Record getter; a field of EventRecord not listed here
	 * keeps its default.
	 */
	public ListedFile( Record file)
	{
		eventTime = file.getEventTime();
		domain = file.getDomain();
		logonType = file.getLogonType();
		message = file.getMessage();
		processName  = file.getProcessName();
		source = file.getSource();
		category = file.getCategory();
		description = file.getDescription();
		details = file.getDetails();
		recordId = file.getRecordId();
		eventId = file.getEventId();
		user = file.getUser();
		level = file.getLevel();
		workstation = file.getWorkstation();
		account = file.getAccount();
		checksum = file.getChecksum();
		priority = file.getPriority();
		tag = file.getTag();
		sourceHost = file.getSourceHost();
		severity = file.getSeverity();
	}
	
	public String getModifiedText()
	{
		// A record without an event time gets fixed text instead of a formatted time.
		if ( eventTime == null)
			return StringDecoder.decode("");
		
		return FileUtils2.formatFull( eventTime.getTime());
	}
	
	public String getKind()
	{
		// Null is tested first, so the equals calls below never run on a null description.
		if ( description == null)
			return StringDecoder.decode("");
		else if ( description.equals( ""))
			return StringDecoder.decode("");
		else if ( description.equals( ""))
			return StringDecoder.decode("");
		else if ( description.equals( ""))
			return StringDecoder.decode("");
		else if ( description.equals( ""))
			return StringDecoder.decode("");
		else if ( description.equals( ""))
			return StringDecoder.decode("");
		else if ( description.equals( ""))
			return StringDecoder.decode("");
		else if ( description.equals( ""))
			return StringDecoder.decode("");
		else if ( description.equals( ""))
			return StringDecoder.decode("");
		else if ( description.equals( ""))
			return StringDecoder.decode("");
		else if ( description.equals( ""))
			return StringDecoder.decode("");
		else if ( description.equals( ""))
			return StringDecoder.decode("");
		else return StringDecoder.decode("");
	}

	public String getDisplayLabel()
	{
		String icon;
		if ( user == null)
			return "";
		else if ( user.startsWith( ""))
			return StringDecoder.decode("");
		else if ( user.startsWith( ""))
			return StringDecoder.decode("");
		else if ( user.startsWith( ""))
		{
			// This branch calls description.equals directly, so description must be non-null here.
			if ( description.equals( ""))
				icon = StringDecoder.decode("");
			else
				icon = StringDecoder.decode("");
			
			// The domain is appended only when it is present and differs from the decoded text;
			// otherwise fixed text follows the icon.
			if ( domain!=null && !domain.equals( StringDecoder.decode("")))
				return icon + domain;
			else
				return icon + StringDecoder.decode("");
		}
		else if ( user.startsWith( ""))
		{
			icon = StringDecoder.decode("");
			// The test is greater than zero, so a match at the very start of the lower-cased user
			// does not count.
			if ( user.toLowerCase().indexOf( StringDecoder.decode(""))>0)
			{
				icon += StringDecoder.decode("");
				return icon;
			}
			else if ( user.toLowerCase().indexOf( StringDecoder.decode(""))>0)
			{
				icon += StringDecoder.decode("");
				return icon;
			}
			else
				return icon;
		}
		else if ( user.startsWith( ""))
		{
			return StringDecoder.decode("");
		}
		else
			return StringDecoder.decode("");
		
	}

	public int compareTo( ListedFile another)
	{
		// If either time is missing, the pair compares as equal; otherwise records order ascending
		// by event time.
		if ( eventTime == null || another.eventTime == null)
			return 0;
		return ( eventTime.compareTo( another.eventTime));
	}

}
