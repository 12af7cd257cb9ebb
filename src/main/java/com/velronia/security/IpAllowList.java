package com.velronia.security;

import com.velronia.cache2.PatternMatcher;
import com.velronia.util.FileUtils2;
import com.velronia.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Maintains a list of IP addresses from which the application (administration interface) can be used. 
 * The equals() and hashCode() method have not been overridden.
 *
 */
public class IpAllowList
{
	protected Set<String> allowedEntries = new HashSet<String>();

	public IpAllowList()
	{
		super();
	}

	public List<String> getEntries() 
	{
		List<String> lst = new ArrayList<String>();
		if (allowedEntries != null) {
			lst.addAll(allowedEntries);
			Collections.sort(lst);
		}
		return lst;
	}

	public boolean addEntry(String ip)
	{
		if (allowedEntries == null) {
			allowedEntries = new HashSet<String>();
		}
		return allowedEntries.add(ip);
	}

	/**
	 * Indicates whether an IP address corresponding to a client is in the allow list.
	 * @param remoteIP IP address of the client
	 * @return TRUE/FALSE to indicate whether access is allowed.
	 */
	public boolean isAllowed(String remoteIP) {

		if (NetworkUtils.isLocalAddress(remoteIP)) {
			return true;
		}

		if (allowedEntries == null || allowedEntries.size() == 0) {
			return true;
		}

		for (Iterator<String> i = allowedEntries.iterator(); i.hasNext(); ) {
			String pattern = i.next();
			
			if (PatternMatcher.matchesHost(remoteIP, pattern)) {
				return true;
			}
		}
		
		return false;
	}

	public boolean removeEntry(String clientIp)
	{
		if (allowedEntries == null) {
			return false;
		}
		return allowedEntries.remove(clientIp);
	}

	public String toConfigString() {
		return FileUtils2.join(getEntries(), StringDecoder.decode(""));
	}

	public boolean parseEntries(String stringValue)
	{
		if (stringValue == null || stringValue.isEmpty()) {
			return false;
		}

		List<String> lst = FileUtils2.split(stringValue, StringDecoder.decode(""));
		allowedEntries.addAll(lst);
		
		if (allowedEntries.size() > 0) {
			return true;
		}
		return false;
	}	
}
